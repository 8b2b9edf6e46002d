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
import kotlinx.coroutines.launch
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.BackBar
import za.co.raltevex.urbanflowhauling.widgets.CardBox
import za.co.raltevex.urbanflowhauling.widgets.errText
import za.co.raltevex.urbanflowhauling.widgets.rememberPhotoCapture

// Expense kinds: server value to display label.
private val KINDS = listOf("FUEL" to "Fuel", "TOLL" to "Toll", "PARKING" to "Parking", "OTHER" to "Other")

/** Driver fuel + expense reporting — amount (+litres/odometer for fuel),
 *  optional receipt photo, and a recent list, with the loaded summary card at
 *  the top. */
@Composable
fun ExpensesScreen(app: HaulAppService, haul: HaulService, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Defaults to FUEL, so the litres and odometer fields show on first open.
    var kind by remember { mutableStateOf("FUEL") }
    var amount by remember { mutableStateOf("") }
    var litres by remember { mutableStateOf("") }
    var odometer by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var receipt by remember { mutableStateOf<ByteArray?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val takePhoto = rememberPhotoCapture { receipt = it }

    // On failure the previous `data` is kept and only the message changes.
    suspend fun reload() { try { data = app.expenses() } catch (e: Exception) { message = errText(e) } }
    LaunchedEffect(Unit) { reload() }

    Scaffold(topBar = { BackBar(tr("Fuel & Expenses"), onBack) }, containerColor = UF.bg) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The summary card appears only after a load has succeeded.
            data?.let { d -> CardBox { ExpenseCardBody(d) }; Spacer(Modifier.height(14.dp)) }

            Text(tr("Add an expense"), color = UF.navy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for ((value, label) in KINDS) {
                    FilterChip(
                        selected = kind == value,
                        onClick = { kind = value },
                        label = { Text(tr(label)) })
                }
            }
            OutlinedTextField(
                amount, { amount = it.filter { c -> c.isDigit() || c == '.' }.take(9) },
                Modifier.fillMaxWidth(), label = { Text(tr("Amount (R)")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true
            )
            // Litres and odometer keep their text when another kind is picked, but they are only
            // sent for FUEL.
            if (kind == "FUEL") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        litres, { litres = it.filter { c -> c.isDigit() || c == '.' }.take(7) },
                        Modifier.weight(1f), label = { Text(tr("Litres")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true
                    )
                    OutlinedTextField(
                        odometer, { odometer = it.filter { c -> c.isDigit() }.take(7) },
                        Modifier.weight(1f), label = { Text(tr("Odometer (km)")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                    )
                }
            }
            OutlinedTextField(
                note, { note = it.take(300) }, Modifier.fillMaxWidth(),
                label = { Text(tr("Note (optional)")) }
            )
            Spacer(Modifier.height(8.dp))
            // The receipt is copied to a local so the null check smart-casts the delegated state.
            val current = receipt
            if (current != null) {
                // Decodes at one eighth of the width and height (a 4000×3000 photo becomes
                // 500×375) to keep the preview small. It is remembered per byte array, so each
                // capture is decoded once. If the bytes don't decode, the result is null and no
                // preview is shown.
                val bmp = remember(current) {
                    BitmapFactory.decodeByteArray(
                        current, 0, current.size,
                        BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                }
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

            val value = amount.toDoubleOrNull()
            Button(
                onClick = {
                    scope.launch {
                        // Setting `busy` disables the button until this request finishes, which
                        // prevents a double submit.
                        busy = true; message = null
                        try {
                            val payload = JSONObject().apply {
                                // The `!!` holds because the button is enabled only when `value`
                                // parses to a number above zero.
                                put("kind", kind); put("amount", value!!); put("note", note)
                                if (kind == "FUEL") {
                                    // Blank or unparsable litres or odometer values are left out
                                    // of the payload rather than blocking the save.
                                    litres.toDoubleOrNull()?.let { put("litres", it) }
                                    odometer.toIntOrNull()?.let { put("odometerKm", it) }
                                }
                            }
                            val created = app.createExpense(payload)
                            // A failed photo upload is caught on its own, so the expense stays
                            // created and the form still resets.
                            receipt?.let { bytes ->
                                val id = created.optString("id")
                                // No upload is tried when the create response has no `id`.
                                if (id.isNotEmpty()) {
                                    try { haul.uploadExpensePhoto(id, bytes) }
                                    catch (e: Exception) { message = errText(e) }
                                }
                            }
                            // Inputs are cleared only after `createExpense` succeeds. On failure
                            // they stay so the driver can retry.
                            amount = ""; litres = ""; odometer = ""; note = ""; receipt = null
                            message = tr("Recorded.")
                            reload()
                        } catch (e: Exception) { message = errText(e) }
                        finally { busy = false }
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

            // A missing "rows" array gives a count of 0 and hides this section. `count > 0`
            // implies `recent` is non-null.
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
