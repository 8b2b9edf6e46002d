/*
 * Renders one haul job as a card body: a status chip and reference, the route, a line of facts,
 * the earnings text, and status notes. Non-delivered jobs also get directions and call shortcuts,
 * plus start and deliver buttons. The composable changes no job itself. The start and deliver
 * buttons only write the job into the confirmStart and deliverFor states the caller passes in, and
 * both are disabled while the shared busy flag is true. Directions and dialing are handed to other
 * apps through intents.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.Chip
import za.co.raltevex.urbanflowhauling.widgets.dayOf
import za.co.raltevex.urbanflowhauling.widgets.rand

/** The card body for one job: status + route + facts, the directions and call
 *  shortcuts, and the start / deliver actions while the job is not delivered. */
@Composable
internal fun JobContent(job: HaulJob, context: Context, busy: MutableState<Boolean>,
                       confirmStart: MutableState<HaulJob?>, deliverFor: MutableState<HaulJob?>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters here: the status checks run first, so a delivered or in-transit job shows
        // that chip even when waitingForPayment is set, and only the remaining cases fall back to
        // "Ready to collect".
        when {
            job.status == "DELIVERED" -> Chip(tr("Delivered"), UF.green)
            job.status == "IN_TRANSIT" -> Chip(tr("On the road"), UF.amber)
            job.waitingForPayment -> Chip(tr("Waiting for payment"), UF.red)
            else -> Chip(tr("Ready to collect"), UF.green)
        }
        Text(job.reference, color = UF.muted, fontSize = 12.sp)
    }
    Spacer(Modifier.height(10.dp))
    RouteLines(job.from, job.to)
    Spacer(Modifier.height(8.dp))
    // Null fields are dropped by listOfNotNull before joining. For example, weight 1250.7 and
    // distance 12.5, with the other fields null, gives "1250 kg · 12.5 km", because toInt
    // truncates. If every field is null, the line is empty.
    val facts = listOfNotNull(
        job.cargoType?.let { tr(it) },
        job.weightKg?.let { "${it.toInt()} kg" },
        job.distanceKm?.let { "$it km" },
        job.vehicle?.let { tr(it) },
    ).joinToString(" · ")
    Text(facts, color = UF.muted, fontSize = 13.sp)
    job.cargoDescription?.let { Text("“$it”", color = UF.muted, fontSize = 13.sp) }
    job.pickupDate?.let { Text(tr("Collect on {0}", dayOf(it)), color = UF.muted, fontSize = 13.sp) }
    Spacer(Modifier.height(6.dp))
    Text(tr("Customer: {0}", job.customer), color = UF.text, fontSize = 14.sp)
    // When paidTo is set, the amount is labelled with that payee instead of "You earn". Either way
    // the amount shown is job.net formatted by rand.
    Text(
        job.paidTo?.let { tr("Paid to {0}: {1}", it, rand(job.net)) }
            ?: tr("You earn {0}", rand(job.net)),
        color = UF.green, fontWeight = FontWeight.Bold,
    )
    job.deliveredTo?.let {
        Text(tr("Delivered to {0}", it), color = UF.green, fontSize = 13.sp)
    }
    if (job.status == "IN_TRANSIT") {
        Text(tr("Your location is shared with the customer until you deliver."),
            color = UF.muted, fontSize = 12.sp)
    }
    if (job.waitingForPayment) {
        Spacer(Modifier.height(6.dp))
        Text(tr("Don't collect yet. This turns to 'Ready to collect' as soon as UrbanFlow confirms the customer's payment."),
            color = UF.red, fontSize = 13.sp)
    }
    // Delivered jobs end here, so they get no directions, call or action buttons.
    if (job.status == "DELIVERED") return

    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only ASSIGNED routes to the pickup; any other non-delivered status, such as IN_TRANSIT,
        // routes to the drop-off.
        val toPickup = job.status == "ASSIGNED"
        // The click lambda is remembered with toPickup, context and job as keys, so it is rebuilt
        // when any of them changes and uses the current address.
        OutlinedButton(
            onClick = remember(toPickup, context, job) {
                {
                    // Directions to the pickup before the job starts, to the drop-off after
                    val place = if (toPickup) job.from else job.to
                    try {
                        // A geo URI with 0,0 coordinates and a q query asks the map app to search
                        // the encoded address text. Any exception from startActivity, such as no
                        // app handling the intent, is caught, so the tap then does nothing.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))))
                    } catch (_: Exception) {}
                }
            },
        ) { Text(tr(if (toPickup) "Directions to pickup" else "Directions to drop-off")) }
        job.customerPhone?.let { phone ->
            OutlinedButton(
                onClick = remember(context, phone) { {
                    try {
                        // Only digits and '+' are kept, so "+1 (2) 3-4" becomes "+1234".
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call.
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.filter { it.isDigit() || it == '+' }}")))
                    } catch (_: Exception) {}
                } },
            ) { Text(tr("Call customer")) }
        }
    }
    // canStart and canDeliver come from the job rather than being worked out here from status, so
    // both buttons appear if both flags are true.
    if (job.canStart) {
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = remember(job) { {
                confirmStart.value = job // ask for confirmation before starting
            } },
            modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = UF.navy),
        ) { Text(tr("Start job (share your location)")) }
    }
    if (job.canDeliver) {
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = remember(job) {
                {
                    // Like the start button, this only records which job to deliver. The enabled
                    // flag reads busy.value during composition, so the button turns back on once
                    // busy goes false.
                    deliverFor.value = job
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = UF.green),
        ) {
            Text(tr("Mark delivered"))
        }
    }
}
