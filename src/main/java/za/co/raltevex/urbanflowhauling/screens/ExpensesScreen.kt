/*
 * Shows a driver's expense entry form, a monthly summary card and a list of recent expenses, with
 * the card and the list drawn from one JSON object held in screen state. ExpensesScreen keeps each
 * input in a remembered MutableState. It passes those holders to reload when the screen first
 * composes and to saveExpense when the save button is pressed, so the called functions can read
 * and set the screen's state. ExpenseCardBody and ExpenseRow only read fields of the loaded JSON,
 * and they fall back to 0.0 or leave parts out when fields are absent. KINDS links the server kind
 * codes both to the chip labels and to the labels in the recent list.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.service.optNonBlankString
import za.co.raltevex.urbanflowhauling.service.optNullableDouble
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.BackBar
import za.co.raltevex.urbanflowhauling.widgets.CardBox
import za.co.raltevex.urbanflowhauling.widgets.rand
import za.co.raltevex.urbanflowhauling.widgets.rememberPhotoCapture
import za.co.raltevex.urbanflowhauling.widgets.saDateTime

// Expense kinds: server value to display label.
private val KINDS = listOf("FUEL" to "Fuel", "TOLL" to "Toll", "PARKING" to "Parking", "OTHER" to "Other")

/** Driver fuel + expense reporting — amount (+litres/odometer for fuel),
 *  optional receipt photo, and a recent list, with the loaded summary card at
 *  the top. */
@Composable
fun ExpensesScreen(app: HaulAppService, haul: HaulService, onBack: () -> Unit) {
    // Runs saveExpense from the click handler; because the scope is remembered, it is cancelled
    // when the screen leaves composition, together with any save still running.
    val scope = rememberCoroutineScope()
    // Each value is kept twice: as its MutableState holder, which is passed to reload and
    // saveExpense, and as a delegated var that this composable reads and writes.
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val kindState = remember { mutableStateOf("FUEL") }
    var kind by kindState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val litresState = remember { mutableStateOf("") }
    var litres by litresState
    val odometerState = remember { mutableStateOf("") }
    var odometer by odometerState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val receiptState = remember { mutableStateOf<ByteArray?>(null) }
    var receipt by receiptState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // The capture callback stores the photo bytes in receipt, replacing any earlier receipt.
    val takePhoto = rememberPhotoCapture { receipt = it }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { reload(app, dataState, messageState) }

    Scaffold(topBar = { BackBar(tr("Fuel & Expenses"), onBack) }, containerColor = UF.bg) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The summary card appears only while data holds an object; until then the form starts
            // at the top.
            data?.let { d -> CardBox { ExpenseCardBody(d) }; Spacer(Modifier.height(14.dp)) }

            Text(tr("Add an expense"), color = UF.navy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The chips follow the order of KINDS, and clicking a chip sets kind to that
                // chip's server code.
                for ((value, label) in KINDS) {
                    FilterChip(
                        selected = kind == value,
                        onClick = { kind = value },
                        label = { Text(tr(label)) })
                }
            }
            // The filter keeps only digits and dots and cuts the text to 9 characters, so typing
            // "R12,50" leaves "1250". Several dots can remain, and such text fails to parse, which
            // keeps the save button disabled.
            OutlinedTextField(
                amount, { amount = it.filter { c -> c.isDigit() || c == '.' }.take(9) },
                Modifier.fillMaxWidth(), label = { Text(tr("Amount (R)")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true
            )
            // Litres and odometer keep their text when another kind is picked, and saveExpense sends
            // whatever of them parses.
            if (kind == "FUEL") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Litres accept digits and dots, up to 7 characters.
                    OutlinedTextField(
                        litres, { litres = it.filter { c -> c.isDigit() || c == '.' }.take(7) },
                        Modifier.weight(1f), label = { Text(tr("Litres")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true
                    )
                    // The odometer accepts whole kilometres only, up to 7 digits, so the largest
                    // value is 9999999.
                    OutlinedTextField(
                        odometer, { odometer = it.filter { c -> c.isDigit() }.take(7) },
                        Modifier.weight(1f), label = { Text(tr("Odometer (km)")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                    )
                }
            }
            // Notes are cut to 300 characters and may span several lines.
            OutlinedTextField(
                note, { note = it.take(300) }, Modifier.fillMaxWidth(),
                label = { Text(tr("Note (optional)")) }
            )
            Spacer(Modifier.height(8.dp))
            // Copying receipt into a local value lets the null check smart-cast it, and the
            // preview and the button label then use the same value in this pass.
            val current = receipt
            if (current != null) {
                // Keyed on the byte array, so the image is decoded again only when a new photo is
                // stored. inSampleSize 8 decodes at an eighth of each side, so a 4000x3000 photo
                // becomes 500x375.
                val bmp = remember(current) {
                    BitmapFactory.decodeByteArray(
                        current, 0, current.size,
                        BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                }
                // decodeByteArray returns null for bytes it cannot decode; in that case no preview
                // shows, but the button still says a receipt is attached.
                bmp?.let {
                    Image(
                        it, null, Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop)
                }
            }
            OutlinedButton(onClick = takePhoto, modifier = Modifier.fillMaxWidth()) {
                Text(if (current == null) tr("Attach receipt photo (optional)")
                     else tr("Receipt attached • tap to replace"))
            }
            Spacer(Modifier.height(10.dp))

            // Parsed on every recomposition, and the click handler captures this value, so it
            // sends the amount shown when the button was last drawn. A lone "." gives null and an
            // amount of 0 fails the check, and either one disables the button.
            val value = amount.toDoubleOrNull()
            Button(
                onClick = {
                    // Setting `busy` disables the button until this request finishes, which
                    // prevents a double submit. Inputs are cleared only after the expense is saved.
                    scope.launch {
                        saveExpense(app, value, busyState, messageState, receiptState, haul,
                            kindState, litresState, odometerState, noteState, amountState, dataState)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = value != null && value > 0 && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = UF.green)
            ) {
                if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp),
                    color = Color.Black, strokeWidth = 2.dp)
                else Text(tr("Save expense"))
            }
            message?.let { Text(it, color = UF.navy, modifier = Modifier.padding(top = 8.dp)) }

            // When rows is absent, count is 0 and the Recent section is skipped. The recent!!
            // below holds because count is above 0 only when recent is non-null.
            val recent = data?.optJSONArray("rows")
            val count = recent?.length() ?: 0
            if (count > 0) {
                Spacer(Modifier.height(18.dp))
                Text(tr("Recent"), color = UF.navy, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                for (i in 0 until count) {
                    CardBox(Modifier.padding(bottom = 6.dp)) { ExpenseRow(recent!!.getJSONObject(i)) }
                }
            }
        }
    }
}

/** The summary card: this month's total and fuel, and what is owed back to the driver. */
@Composable
internal fun ExpenseCardBody(d: JSONObject) {
    Text(tr("This month"), color = UF.muted)
    // optDouble falls back to 0.0 when the field is missing or not a number, so an empty summary
    // still shows a zero total.
    Text(rand(d.optDouble("monthTotal", 0.0)), color = UF.navy, fontWeight = FontWeight.Bold, fontSize = 22.sp)
    // The litres suffix is added only when optNullableDouble returns a value, and the Double
    // prints in Kotlin's default form, so 45.0 becomes " · 45.0 L".
    Kv(tr("Fuel"), rand(d.optDouble("monthFuel", 0.0)) + (d.optNullableDouble("monthLitres")?.let { " · $it L" } ?: ""))
    val owedTo = d.optNonBlankString("owedTo")
    // When optNonBlankString returns a name, it fills the {0} in "Owed to {0}"; otherwise the
    // general "Owed to you" label is used.
    Kv(owedTo?.let { tr("Owed to {0}", it) } ?: tr("Owed to you"), rand(d.optDouble("owed", 0.0)), bold = true, valueColor = UF.green)
    Text(tr("Paid out by UrbanFlow finance."), color = UF.muted, fontSize = 12.sp)
}

/** One recorded expense: kind, litres, when, note, receipt mark and amount. */
@Composable
internal fun ExpenseRow(o: JSONObject) {
    val kind = o.optString("kind")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A kind listed in KINDS shows its label, while any other code from the server goes to
            // tr as it stands; litres are appended when present.
            Text(tr(KINDS.firstOrNull { it.first == kind }?.second ?: kind) +
                (o.optNullableDouble("litres")?.let { " · $it L" } ?: ""), color = UF.text, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops the null parts before joining, so a row with no note or receipt
            // has no empty " · " gaps. The receipt mark appears whenever optNonBlankString returns
            // a receiptRef.
            Text(listOfNotNull(saDateTime(o.optString("createdAt")), o.optNonBlankString("note"),
                o.optNonBlankString("receiptRef")?.let { tr("receipt ✓") }).joinToString(" · "), color = UF.muted, fontSize = 12.sp)
        }
        // The amount falls back to 0.0 when missing, so each row shows a value on the right.
        Text(rand(o.optDouble("amount", 0.0)), color = UF.navy, fontWeight = FontWeight.Bold)
    }
}
