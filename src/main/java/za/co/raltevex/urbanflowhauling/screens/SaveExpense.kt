/*
 * Saves one expense from form state by optionally shrinking and uploading the receipt, adding the
 * expense with the uploaded URL, clearing the inputs and refetching the list. busy brackets the
 * whole run, and any exception becomes message text instead of propagating.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.widgets.errText

// shrink + upload a receipt photo, then append the expense; clear the form on success
suspend fun saveExpense(
    app: HaulAppService, value: Double?,
    busy: MutableState<Boolean>, message: MutableState<String?>, receipt: MutableState<ByteArray?>,
    haul: HaulService,
    kind: MutableState<String>, litres: MutableState<String>, odometer: MutableState<String>,
    note: MutableState<String>, amount: MutableState<String>, data: MutableState<JSONObject?>,
) {
    // Clearing the message first keeps an earlier error or "Saved." from lingering during a new
    // attempt.
    busy.value = true; message.value = null
    try {
        // With no receipt attached, url stays null and the expense is added without one.
        val url = receipt.value?.let { haul.upload("HAUL_RECEIPT", "image/jpeg", haul.shrinkJpeg(it)) }
        // A null value throws here and ends up as message text; unparseable litres or odometer,
        // such as "12,5", become null.
        app.addExpense(kind.value, value!!, litres.value.toDoubleOrNull(), odometer.value.toIntOrNull(), url, note.value.trim())
        // Inputs are cleared only after addExpense succeeds, so a failed save keeps what the user
        // typed.
        amount.value = ""; litres.value = ""; odometer.value = ""; note.value = ""; receipt.value = null
        message.value = tr("Saved.")
        // reload catches its own errors, so a failed refresh replaces "Saved." even though the
        // expense was stored.
        reload(app, data, message)
    } catch (t: Exception) { message.value = errText(t) }
    finally { busy.value = false }
}

// reloads the expenses; on failure the previous data stays and only the message changes
internal suspend fun reload(app: HaulAppService, data: MutableState<JSONObject?>, message: MutableState<String?>) {
    try { data.value = app.expenses() } catch (e: Exception) { message.value = errText(e) }
}
