/*
 * Shows a driver's earnings, fetched once from the service as a JSON object: a summary card, cards
 * for today, this week and this month, a line with the delivered-load count and this month's
 * expenses, and one card per delivered load. EarningsScreen keeps the fetched object and any error
 * text in remembered state. A one-time effect fills one of the two, and the layout redraws from
 * whichever is set. Every field is read with opt calls, so a missing field falls back to a default
 * instead of throwing. Kv draws each label and value line in the summary card.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.BackBar
import za.co.raltevex.urbanflowhauling.widgets.CardBox
import za.co.raltevex.urbanflowhauling.widgets.errText
import za.co.raltevex.urbanflowhauling.widgets.rand

/**
 * Earnings & payslip. Amounts shown are after the 12% platform fee.
 */
@Composable
fun EarningsScreen(app: HaulAppService, onBack: () -> Unit) {
    // Stays null until the fetch succeeds, and while it is null only the top bar and any error are
    // drawn.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on each
    // recomposition. If it fails, errText turns the exception into display text and data stays
    // null.
    LaunchedEffect(Unit) {
        try {
            data = app.earnings()
        } catch (e: Exception) {
            error = errText(e)
        }
    }

    Scaffold(topBar = { BackBar(tr("Earnings"), onBack) }, containerColor = UF.bg) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            error?.let { Text(it, color = UF.red) }
            val e = data
            if (e != null) {
                // org.json returns a JSON null as the text "null", so that text counts as no
                // company, along with blank text. Any other value switches the card to the company
                // wording.
                val owner = e.optString("company").takeIf { it.isNotBlank() && it != "null" }
                CardBox {
                    // The company wording shows only the net total. The other branch breaks it
                    // down into gross, fee and net.
                    if (owner != null) {
                        Text(tr("Paid to your company"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(
                            tr("Your share is credited to {0} monthly, less the platform fee. The company pays your truck & driver and returns the rest to you.", owner),
                            color = UF.muted,
                        )
                        Spacer(Modifier.height(8.dp))
                        Kv(tr("Total earned (net)"), rand(e.optDouble("totalNet", 0.0)), bold = true)
                    } else {
                        Text(tr("Your payslip"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(
                            tr("You keep 88% of the fare (12% platform fee). The company/owner of your assigned truck pays out your share."),
                            color = UF.muted,
                        )
                        Spacer(Modifier.height(8.dp))
                        Kv(tr("Gross fares"), rand(e.optDouble("totalGross", 0.0)))
                        // The fee is not worked out here from the gross. It is the server's
                        // totalCut, shown with a minus sign in front.
                        Kv(tr("Platform fee (12%)"), "− ${rand(e.optDouble("totalCut", 0.0))}", valueColor = UF.red)
                        Kv(tr("Your earnings"), rand(e.optDouble("totalNet", 0.0)), valueColor = UF.amber, bold = true)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Each of the three cards gets weight(1f), so they share the row width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf(
                        tr("Today") to "today",
                        tr("This week") to "week",
                        tr("This month") to "month",
                    ).forEach { (label, key) ->
                        CardBox(Modifier.weight(1f)) {
                            // The key builds the field name, so "week" reads "weekNet". A missing
                            // field gives 0.0.
                            val net = e.optDouble("${key}Net", 0.0)
                            Text(label, color = UF.muted, fontSize = 12.sp)
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(rand(net), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                                if (key == "month") {
                                    Spacer(Modifier.width(8.dp))
                                    // This month's share of all earnings.
                                    val total = e.optDouble("totalNet", 0.0)
                                    // This month's net as a share of the total net, cut down to a
                                    // whole number by toInt. For example, monthNet 450 and
                                    // totalNet 1200 give 37.5, which shows as 37%. A total of zero
                                    // or less shows 0%, so there is no division by zero.
                                    Text("${if (total > 0) (net * 100 / total).toInt() else 0}%", color = UF.amber,
                                        fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // optInt gives 0 when loadsDelivered is missing.
                Text(
                    tr("{0} load(s) delivered · expenses this month {1}",
                        e.optInt("loadsDelivered"), rand(e.optDouble("expensesMonth", 0.0))),
                    color = UF.muted,
                    fontSize = 13.sp,
                )
                Text(tr("Amounts are after the 12% platform fee."), color = UF.muted, fontSize = 12.sp)

                Spacer(Modifier.height(14.dp))
                val rows = e.optJSONArray("rows")
                // A missing "rows" array and an empty one both show the same empty message.
                if (rows == null || rows.length() == 0) {
                    Text(tr("No delivered loads yet."), color = UF.muted)
                } else {
                    for (i in 0 until rows.length()) {
                        // Each element is read with getJSONObject, which throws if the element is
                        // not an object. Unlike the fetch, this is not inside a try.
                        val r = rows.getJSONObject(i)
                        CardBox(Modifier.padding(bottom = 6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.optString("title"), fontWeight = FontWeight.Bold,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        "${r.optString("pickupCity")} → ${r.optString("deliveryCity")}",
                                        color = UF.muted, fontSize = 12.sp,
                                    )
                                }
                                // optDouble is called here with no default, so a missing pay
                                // reaches rand as NaN.
                                Text(rand(r.optDouble("pay")), color = UF.green, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A label and its value on one line, the value at the end. */
@Composable
internal fun Kv(label: String, value: String, bold: Boolean = false, valueColor: androidx.compose.ui.graphics.Color = UF.text) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
        // weight(1f) makes the label take up the spare width, which pushes the value to the end of
        // the row.
        Text(label, color = UF.muted, modifier = Modifier.weight(1f))
        // Only the value changes colour and weight; the label is always muted.
        Text(value, color = valueColor, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
