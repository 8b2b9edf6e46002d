package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.R
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulHome
import za.co.raltevex.urbanflowhauling.service.HomeVehicle
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText

@Composable
private fun StatusPill(status: String, onClick: () -> Unit) {
    // Any status not listed, including an empty one, falls back to the Upcoming label and chip
    // colour.
    val (label, color) = when (status) {
        "NAVIGATE" -> tr("Navigate") to UF.blue
        "IN_PROGRESS" -> tr("In Progress") to UF.green
        "DONE" -> tr("Done") to Color(0xFF15633F)
        "AWAITING_PAYMENT" -> tr("Awaiting pay") to UF.amber
        else -> tr("Upcoming") to UF.panelChip
    }
    // Only the navigate pill reacts to taps.
    Row(
        Modifier.width(86.dp).clip(RoundedCornerShape(22.dp)).background(color)
            .clickable(enabled = status == "NAVIGATE", onClick = onClick).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon appears only for the same status that enables the click, so the arrow marks the
        // one tappable pill.
        if (status == "NAVIGATE") {
            Icon(Icons.Default.NearMe, null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
        }
        FitText(label, 12.sp, Color.White, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun VehicleCard(home: HaulHome?, onClick: () -> Unit) {
    val v = home?.vehicle
    // The card stays tappable while loading and when no vehicle is assigned.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(UF.vehicleCard)
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 104dp wide, the 145:66 ratio gives the van about 47dp of height.
        Image(painterResource(R.drawable.haul_van), null, modifier = Modifier.width(104.dp).aspectRatio(145f/66f))
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the leftover width so the chevron stays at the far end.
        Column(Modifier.weight(1f)) {
            // A null vehicle covers two cases: home still null means loading, while a loaded home
            // without a vehicle means none is assigned.
            if (v == null) {
                Text(if (home == null) tr("Loading vehicle…") else tr("No vehicle assigned"),
                    color = UF.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                if (home != null) Text(tr("Your fleet owner assigns one in the UrbanFlow Drive app."), color = UF.muted, fontSize = 12.sp)
            } else {
                Text("${v.make} ${v.model}", color = UF.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The capacity suffix is left out when capacityKg is null, and toInt drops any
                // fraction, so a capacity of 1250.7 reads "up to 1250 kg" after the registration.
                Text("${v.registration}${v.capacityKg?.let { " · ${tr("up to {0} kg", it.toInt())}" } ?: ""}",
                    color = UF.muted, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                // The badges wrap onto a new line when the column is too narrow for all three.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Badge(tr("Roadworthy"), v.roadworthy); Badge(tr("Licensed"), v.licensed); Badge(tr("Insured"), v.insured)
                }
            }
        }
        Icon(Icons.Default.ChevronRight, null, tint = UF.text)
    }
}
