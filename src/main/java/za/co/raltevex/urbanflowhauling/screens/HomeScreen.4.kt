package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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

@Composable
private fun SmallTile(title: String, subtitle: String, modifier: Modifier, icon: ImageVector? = null, sos: Boolean = false, onClick: () -> Unit) {
    // Clip comes before background and clickable so both the fill and the touch ripple follow the
    // rounded corners. Padding comes last, so the whole tile, padding included, responds to taps.
    Column(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(UF.tileBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When sos is true, the red badge replaces any icon passed in.
        if (sos) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(UF.sosRed),
                contentAlignment = Alignment.Center
            ) { Text("SOS", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(32.dp), tint = UF.navy)
        }
        // The gap is added even when no badge or icon is drawn.
        Spacer(Modifier.height(6.dp))
        // Only the English language code keeps the normal fit for titles. Every other code turns
        // on ultraCompact.
        FitText(title, 11.sp, UF.navy, weight = FontWeight.SemiBold, maxLines = 2, align = TextAlign.Center, ultraCompact = Lang.code != "en")
        // Subtitles are always ultra-compact and may wrap to three lines.
        FitText(subtitle, 9.sp, UF.muted, maxLines = 3, align = TextAlign.Center, ultraCompact = true)
    }
}
