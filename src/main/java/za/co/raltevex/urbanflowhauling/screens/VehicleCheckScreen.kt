/*
 * Runs a pre-drive vehicle inspection form and lists recent inspections fetched from the service.
 * The driver marks each fixed item OK or Problem and may describe problems, enter an odometer
 * reading and add a comment. Answers and notes sit in two snapshot lists, matched by position in
 * CHECK_ITEMS. Submitting builds a JSON array, sends it through app.submitVehicleCheck in a
 * coroutine, then clears the form and reloads history. History loads once when the screen first
 * composes and again after each successful submit.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.json.JSONObject

import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.BackBar
import za.co.raltevex.urbanflowhauling.widgets.CardBox
import za.co.raltevex.urbanflowhauling.widgets.Chip
import za.co.raltevex.urbanflowhauling.widgets.errText
import za.co.raltevex.urbanflowhauling.widgets.saDateTime

/**
 * Each item's position here is its index into checks and notes. The key and the untranslated
 * English label go to the server, while tr(label) is used only for what is shown on screen.
 */
private val CHECK_ITEMS = listOf(
    "tyres" to "Tyres and wheel nuts",
    "lights" to "Lights and indicators",
    "brakes" to "Brakes and hand brake",
    "mirrors" to "Mirrors, windscreen and wipers",
    "fluids" to "Oil, water and no leaks",
    "load" to "Load straps, tie-downs and tailgate",
    "safety" to "Fire extinguisher and warning triangle",
    "docs" to "Licence disc and documents in vehicle",
)

@Composable
fun VehicleCheckScreen(app: HaulAppService, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each answer has three states: null means unanswered, true means OK and false means Problem.
    // Both lists are sized from CHECK_ITEMS once inside remember, and later code only assigns by
    // index, so they stay the same length.
    val checks = remember { mutableStateListOf<Boolean?>().apply { repeat(CHECK_ITEMS.size) { add(null) } } }
    // A note stays in this list if the answer later flips back to OK, but it is only sent while
    // that item is marked Problem.
    val notes = remember { mutableStateListOf<String>().apply { repeat(CHECK_ITEMS.size) { add("") } } }
    var odometer by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // Together with allAnswered, this flag decides whether the submit button is enabled, so a
    // second tap cannot start another submit while one is running.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // History is best-effort: on failure the current list is kept.
    suspend fun loadHistory() {
        try {
            val arr = app.vehicleChecks()
            // Assigning a new list, rather than changing one in place, is what makes the history
            // section recompose.
            history = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) {}
    }
    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { loadHistory() }

    Scaffold(
        topBar = { BackBar(tr("Vehicle Check"), onBack) },
        containerColor = UF.bg,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                tr("Check each item before you drive. Mark a problem if something isn't right."),
                color = UF.muted,
            )
            Spacer(Modifier.height(12.dp))
            CHECK_ITEMS.forEachIndexed { i, (_, label) ->
                CardBox(modifier = Modifier.padding(bottom = 8.dp)) {
                    Text(tr(label), fontWeight = FontWeight.SemiBold, color = UF.text)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(
                            selected = checks[i] == true,
                            onClick = { checks[i] = true },
                            label = { Text(tr("OK")) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = UF.greenSoft, selectedLabelColor = UF.green,
                            ),
                        )
                        FilterChip(
                            selected = checks[i] == false,
                            onClick = { checks[i] = false },
                            label = { Text(tr("Problem")) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = UF.redSoft, selectedLabelColor = UF.red,
                            ),
                        )
                    }
                    // The note field appears only for Problem answers. Switching back to OK hides
                    // the field but keeps the text.
                    if (checks[i] == false) {
                        OutlinedTextField(
                            value = notes[i],
                            onValueChange = { notes[i] = it.take(200) },
                            label = { Text(tr("What's wrong?")) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            OutlinedTextField(
                value = odometer,
                onValueChange = { odometer = it.filter(Char::isDigit).take(7) },
                label = { Text(tr("Odometer / km (optional)")) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it.take(500) },
                label = { Text(tr("Comment (optional)")) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))

            // This is worked out again on every recomposition from the snapshot list. The submit
            // button and the hint below it both depend on it.
            val allAnswered = checks.all { it != null }
            Button(
                onClick = {
                    val results = org.json.JSONArray().apply {
                        // The results are built at click time, before the coroutine starts. "ok"
                        // is true only for a true answer. Because the button needs every item
                        // answered, each entry is either OK or Problem. A note is added only for a
                        // Problem with non-blank text, and it is trimmed first.
                        CHECK_ITEMS.forEachIndexed { i, (key, label) ->
                            put(JSONObject()
                                .put("key", key).put("label", label).put("ok", checks[i] == true)
                                .apply { if (checks[i] == false && notes[i].isNotBlank()) put("note", notes[i].trim()) })
                        }
                    }
                    scope.launch {
                        // busy is set inside the coroutine, so the button shows "Saving…" and is
                        // disabled until the finally block clears it.
                        busy = true
                        try {
                            app.submitVehicleCheck(results, odometer.toIntOrNull(), comment.trim())
                            // The defect count is read from checks after the call returns. For
                            // example, two Problem answers make {0} become 2 in the message.
                            val defects = checks.count { it == false }
                            message = if (defects == 0) tr("Check saved. Safe travels!")
                            else tr("Check saved. Control has been told about {0} problem(s).", defects)
                            // The form is cleared only on success. If the call throws, the catch
                            // shows errText(e) and all answers stay, so the driver can submit
                            // again.
                            checks.indices.forEach { checks[it] = null; notes[it] = "" }
                            // History reloads after the reset, in the same coroutine, so the new
                            // check can show up in the list below.
                            odometer = ""; comment = ""; loadHistory()
                        } catch (e: Exception) { message = errText(e) }
                        finally { busy = false }
                    }
                },
                enabled = allAnswered && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = UF.green),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (busy) tr("Saving…") else tr("Submit check"), fontWeight = FontWeight.Bold) }
            // This hint stays visible while any item is still null, which explains why the button
            // is disabled.
            if (!allAnswered) {
                Text(tr("Mark every item OK or Problem."), color = UF.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
            // The message stays until the next submit replaces it, whether it came from a success
            // or an error.
            message?.let { Text(it, color = UF.navy, modifier = Modifier.padding(top = 10.dp)) }

            if (history.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text(tr("Recent checks"), color = UF.navy, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                history.forEach {
                    Row(
                        modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each row takes its first column from the record's createdAt, formatted
                        // by saDateTime and given all the spare width.
                        Text(saDateTime(it.optString("createdAt")), modifier = Modifier.weight(1f), color = UF.text)
                        // optBoolean returns false when the field is absent, so such a record
                        // shows the problem chip. In that case optInt gives 0 for a missing
                        // defects count.
                        val passed = it.optBoolean("passed")
                        Chip(
                            if (passed) tr("All OK") else tr("{0} problem(s)", it.optInt("defects")),
                            if (passed) UF.green else UF.red,
                        )
                    }
                    // This 1dp spacer leaves a thin gap between the white rows.
                    Spacer(Modifier.height(1.dp).width(1.dp))
                }
            }
        }
    }
}
