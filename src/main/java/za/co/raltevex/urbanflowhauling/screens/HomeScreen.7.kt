package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.ui.UF

// Small rounded status badge: a check icon when ok, a warning icon otherwise.
@Composable private fun Badge(text: String, ok: Boolean) {
    // Clip comes before background so the fill takes the rounded shape. Padding comes after
    // background so the tinted area includes the inset.
    Row(modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (ok) UF.badgeBg else UF.amberSoft)
        .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A null description makes screen readers skip the icon, and the text beside it carries
        // the status.
        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning, null, modifier = Modifier.size(14.dp),
            tint = if (ok) Color(0xFF2D9658) else UF.amber)
        Spacer(Modifier.width(4.dp))
        // The text stays on one line, so long text is cut off rather than making the badge taller.
        Text(text, fontSize = 10.sp, color = if (ok) UF.badgeText else UF.amber, softWrap = false, maxLines = 1)
    }
}
