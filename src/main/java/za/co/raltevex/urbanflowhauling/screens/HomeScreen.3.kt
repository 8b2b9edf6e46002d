package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import za.co.raltevex.urbanflowhauling.i18n.Lang
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText

// Clickable tile with an icon, an optional check mark, a title and a subtitle.
@Composable private fun BigTile(vector: ImageVector, title: String, subtitle: String, modifier: Modifier, checked: Boolean = false, onClick: () -> Unit) {
    // Order matters: clip comes before background and clickable so the fill and the press ripple
    // both follow the rounded corners, and padding comes after clickable so the padded area also
    // takes taps.
    Column(modifier.fillMaxHeight().clip(RoundedCornerShape(16.dp)).background(UF.tileBg).clickable(onClick = onClick).padding(horizontal = 3.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            Icon(vector, null, Modifier.size(38.dp), tint = UF.navy)
            // The white circle behind the check keeps it visible where it overlaps the corner of
            // the main icon.
            if (checked) Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp).align(Alignment.BottomEnd).background(Color.White, CircleShape), tint = UF.green)
        }
        Spacer(Modifier.height(8.dp))
        // shrink is enabled for every language except "en".
        FitText(title, 13.sp, UF.text, weight = FontWeight.SemiBold, maxLines = 2, align = TextAlign.Center, shrink = Lang.code != "en")
        Spacer(Modifier.height(2.dp))
        // The subtitle turns green when checked, matching the check mark.
        FitText(subtitle, 10.sp, if (checked) UF.green else UF.muted, maxLines = 2, align = TextAlign.Center, shrink = true)
    }
}
