package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HomeStop
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText

// A stop in the home list, with its route line, state marker, labels and status pill.
@Composable
private fun StopRow(stop: HomeStop, isFirst: Boolean, isLast: Boolean, topLineActive: Boolean, onStatusClick: () -> Unit, onClick: () -> Unit) {
    // The segment below this stop lights up once the stop is DONE or IN_PROGRESS. The segment
    // above takes its colour from topLineActive, which the caller supplies.
    val bottomLineActive = stop.state == "DONE" || stop.state == "IN_PROGRESS"
    Row(
        Modifier.fillMaxWidth().height(76.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Timeline node; the first stop has no line above it and the last none below it.
        Canvas(Modifier.width(22.dp).fillMaxHeight()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val r = 10.dp.toPx()
            val sw = 3.dp.toPx()
            val center = Offset(cx, cy)
            // Both segments stop r short of the centre so they never run under the node. With r =
            // 10dp, each segment leaves a 10dp gap on its side of the centre.
            if (!isFirst) drawLine(if (topLineActive) UF.greenBright else UF.panelLine, Offset(cx, 0f), Offset(cx, cy - r), sw)
            if (!isLast) drawLine(if (bottomLineActive) UF.greenBright else UF.panelLine, Offset(cx, cy + r), Offset(cx, size.height), sw)
            // Any state not matched here, including an unknown one, draws a plain white disc.
            when (stop.state) {
                "DONE", "IN_PROGRESS" -> {
                    drawCircle(UF.greenBright, radius = r, center = center)
                    drawCircle(Color.White, radius = r * 0.45f, center = center)
                }
                "NAVIGATE" -> {
                    // The stroke is centred on r, so the ring reaches 1.5dp beyond the 10dp
                    // radius. The 5.5dp white dot inside leaves a visible gap.
                    drawCircle(UF.blue, radius = r, center = center, style = Stroke(width = sw))
                    drawCircle(Color.White, radius = r * 0.55f, center = center)
                }
                else -> drawCircle(Color.White, radius = r, center = center)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The fixed 46dp width keeps the icon and labels lined up across rows. A null time shows
        // "--:--".
        Text(
            stop.time ?: "--:--",
            modifier = Modifier.width(46.dp),
            color = if (stop.state == "NAVIGATE") Color(0xFF3B8BFF) else Color.White,
            fontSize = 16.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, softWrap = false,
        )
        Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this column only the leftover width, so a long place ellipsizes instead
        // of pushing the pill and chevron off the row.
        Column(Modifier.weight(1f)) {
            FitText(
                if (stop.kind == "PICKUP") "Pickup".tr() else "Drop-off".tr(),
                size = 15.sp, weight = FontWeight.SemiBold, color = Color.White,
            )
            Text(
                stop.place, color = Color(0xFFC9D3E1), fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(6.dp))
        StatusPill(stop.state, onStatusClick)
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
    }
}
