/*
 * Renders one load card on the haulage board: a header with hazard and offer-count chips and the
 * quoted price, then the route, a detail line, optional notes and the actions. The card takes its
 * state holders from the screen, and the withdraw and instant-book handlers get busy, board and
 * error while the offer button gets offerFor. If the driver already has an offer on the load, the
 * card shows that offer and a retract button. Otherwise it shows instant booking, when allowed and
 * priced, next to placing an offer.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.Chip
import za.co.raltevex.urbanflowhauling.widgets.dayOf
import za.co.raltevex.urbanflowhauling.widgets.rand

/**
 * Owns no state of its own, so values the handlers write into these holders are seen by anything
 * else that reads the same holders.
 */
internal class LoadsTabRowContent(
    private val load: HaulBoardLoad,
    private val scope: CoroutineScope,
    private val service: HaulService,
    private val snackbar: SnackbarHostState,
    private val busy: MutableState<Boolean>,
    private val board: MutableState<HaulBoard?>,
    private val error: MutableState<String?>,
    private val offerFor: MutableState<HaulBoardLoad?>,
) {
    @Composable
    fun Content() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (load.dangerous) Chip(tr("Dangerous goods"), UF.red)
                // A count of zero hides the chip, so a fresh load shows no offer badge.
                if (load.offerCount > 0) Chip(tr("{0} offers", load.offerCount), UF.amber)
            }
            Text(rand(load.quotedPrice), color = UF.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        RouteLines(load.from, load.to)
        Spacer(Modifier.height(8.dp))
        // listOfNotNull drops missing fields before joining, so a load with only a vehicle class
        // gives a single entry with no separators. An unmapped vehicle class falls back to its raw
        // value. A weight of 1250.7 shows as "1250 kg" because toInt truncates.
        Text(
            listOfNotNull(
                VEHICLE[load.vehicleClass]?.let { tr(it) } ?: load.vehicleClass,
                load.cargoType?.let { tr(it) },
                load.weightKg?.let { "${it.toInt()} kg" },
                load.distanceKm?.let { "$it km" },
            ).joinToString(" · "),
            color = UF.muted, fontSize = 13.sp,
        )
        load.cargoDescription?.let {
            Text("“$it”", color = UF.muted, fontSize = 13.sp)
        }
        load.pickupDate?.let {
            Text(
                tr("Collect on {0}", dayOf(it)),
                color = UF.muted, fontSize = 13.sp,
            )
        }
        // The same tooHeavy flag also disables both booking buttons below, so this line explains
        // why they are greyed out.
        if (load.tooHeavy) {
            Text(
                tr("Too heavy for your vehicle."),
                color = UF.red,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(10.dp))

        // A non-null myOfferId switches the card to the waiting state and hides both booking
        // buttons.
        if (load.myOfferId != null) {
            Text(
                tr("Your offer: {0} – waiting for the customer", rand(load.myOfferAmount)),
                fontSize = 13.sp,
            )
            TextButton(onClick = LoadsTabWithdrawAction(service, load, scope, snackbar, busy, board, error),
                enabled = !busy.value
            ) {
                Text(tr("Retract offer"))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Instant booking needs both the flag and a quoted price. A load flagged for
                // instant booking but with no price shows only the offer button.
                if (load.instantBook && load.quotedPrice != null) {
                    Button(onClick = InstantBook(service, load, scope, snackbar, busy, board, error),
                        enabled = !busy.value && !load.tooHeavy,
                        colors = ButtonDefaults.buttonColors(containerColor = UF.green)
                    ) {
                        InstantBookLabel(load)
                    }
                }
                // Shown whether or not instant booking is offered, under the same busy and
                // tooHeavy rule.
                OutlinedButton(
                    onClick = OpenOffer(load, offerFor),
                    enabled = !busy.value && !load.tooHeavy
                ) { Text(tr("Place offer")) }
            }
        }
    }
}
