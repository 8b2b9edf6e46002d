/*
 * Shows a chat screen that loads messages from `app.messages()` as JSON, polls again every 15
 * seconds, and lets the user send a trimmed draft with `app.sendMessage`, which then triggers a
 * reload. All state is remembered per composition: the message list, the draft, a `sending` flag
 * and the last error text, which both loading and sending write. After each successful load,
 * `onRead` is called. Timestamps are formatted with `whenText`.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.errText

@Composable
fun MessagesTab(app: HaulAppService, onRead: () -> Unit) {
    // The button's `onClick` is not a suspend function, so sending runs in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()
    val msgs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Copies the `JSONArray` into a list by index. On success it clears any earlier error and
    // calls `onRead`. On any exception it keeps the previous list and shows the error text.
    suspend fun reload() {
        try {
            val arr = app.messages()
            msgs.value = (0 until arr.length()).map { arr.getJSONObject(it) }
            loadError.value = null
            onRead()
        } catch (e: Exception) {
            loadError.value = errText(e)
        }
    }

    // Poll for new messages every 15 seconds while the tab is shown.
    LaunchedEffect(Unit) {
        // The first load runs at once. The loop stops when the effect leaves composition and its
        // coroutine is cancelled.
        while (isActive) {
            reload()
            delay(15_000)
        }
    }
    // Keyed on the count, so it scrolls to the newest item only when the number of messages
    // changes, not when a message's content changes.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) listState.animateScrollToItem(msgs.value.size - 1) }

    Column(Modifier.fillMaxSize().background(UF.bg)) {
        TabHeader(tr("Messages"), tr("UrbanFlow control and load updates"))
        loadError.value?.let { Text(it, color = UF.red, modifier = Modifier.padding(12.dp)) }
            LazyColumn(modifier = Modifier.weight(1f), state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The placeholder appears whenever the list is empty, including after a failed first
            // load, so it can sit below the error text.
            if (msgs.value.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("UrbanFlow will message you here about your work.", color = UF.muted, fontWeight = FontWeight.SemiBold) } }
            // Rows are keyed by each message's `id` string, so they keep their identity across
            // polls.
            items(msgs.value, key = { it.optString("id") }) { m ->
                val fromUs = m.optString("senderType") == "provider"
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromUs) Arrangement.End else Arrangement.Start) {
                    Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp)).background(if (fromUs) UF.green.copy(.13f) else Color.White).padding(8.dp)) {
                        if (!fromUs) Text(tr("UrbanFlow"), color = UF.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        Text(m.optString("body"))
                        Text(whenText(m.optString("createdAt")), color = UF.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.End))
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 1000 characters, so pasted text longer than that is silently
            // truncated.
            OutlinedTextField(draft.value, { draft.value = it.take(1000) }, Modifier.weight(1f), placeholder = { Text("Message UrbanFlow") }, maxLines = 4)
            Spacer(Modifier.width(6.dp))
            Box { IconButton(onClick = {
                val body = draft.value.trim()
                scope.launch {
                    // While `sending` is true the button is disabled, which blocks double sends.
                    // The draft is cleared only on success, so text from a failed send stays in
                    // the field.
                    sending.value = true
                    try { app.sendMessage(body); draft.value = ""; loadError.value = null; reload() }
                    catch (e: Exception) { loadError.value = errText(e) } finally { sending.value = false }
                }
            }, enabled = draft.value.isNotBlank() && !sending.value) { SendIcon() } }
        }
    }
}

/**
 * Parses an ISO instant and formats it in the Africa/Johannesburg zone as day, short month and
 * 24-hour time. If parsing fails, it returns the first 16 characters with "T" replaced by a space.
 */
internal fun whenText(iso: String): String = try { java.time.Instant.parse(iso).atZone(java.time.ZoneId.of("Africa/Johannesburg")).format(java.time.format.DateTimeFormatter.ofPattern("d MMM HH:mm")) } catch (_: Exception) { iso.take(16).replace("T", " ") }

/**
 * Send icon tinted green, with a translated content description for accessibility.
 */
@Composable
internal fun SendIcon() = androidx.compose.material3.Icon(
    androidx.compose.material.icons.Icons.AutoMirrored.Filled.Send, contentDescription = tr("Send"), tint = UF.green,
)
