/*
 * A Compose screen where a driver files a fault report on their vehicle and sees their earlier
 * reports with any office replies. MaintenanceScreen keeps the form state (category, severity,
 * description, photo), a busy flag and one message slot in remembered state. reload fetches the
 * report list on first composition and again after each successful send. Sending runs in a
 * coroutine: an attached photo is shrunk and uploaded through haul first, and the reference it
 * returns goes into app.reportFault. prettyStatus and shortTime format each report's fields for
 * the list.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

// ── Driver maintenance reports ────────────────────────────────────────
// Report a fault on the vehicle in the driver's hands and see the
// office's replies.
//
// HIGH severity warns the driver the vehicle isn't safe to drive;
// the warning is a prompt, the report still goes through.

private val CATEGORIES = listOf(
    "Engine", "Brakes", "Tyres", "Lights",
    "Electrical", "Body / doors", "Load area", "Other",
)
/**
 * Each pair's first value is what the severity state holds and what reportFault sends. The second
 * value is only a hint shown on the chip next to it, and both pass through tr.
 */
private val SEVERITY = listOf(
    "LOW" to "Can still drive",
    "MEDIUM" to "Needs attention soon",
    "HIGH" to "Not safe to drive",
)

@Composable
fun MaintenanceScreen(app: HaulAppService, haul: HaulService, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the raw JSON objects from the server; each reload replaces the whole list rather than
    // appending to it.
    var reports by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var category by remember { mutableStateOf(CATEGORIES[0]) }
    // Starts at MEDIUM, so the HIGH warning stays hidden until the driver picks HIGH.
    var severity by remember { mutableStateOf("MEDIUM") }
    var description by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // Disables the send button and swaps its label for a spinner. It is set at the start of the
    // send coroutine and cleared in its finally block, so it resets on failure as well.
    var busy by remember { mutableStateOf(false) }
    // A single slot shared by error text and the success notice; each send clears it before it
    // starts.
    var message by remember { mutableStateOf<String?>(null) }

    // Each capture replaces the previous photo's bytes, so at most one photo is attached.
    val takePhoto = rememberPhotoCapture { photo = it }

    // Builds the list by index from 0 until the array's length, so an empty array gives an empty
    // list, which hides the My reports section. On any exception the old list stays and the error
    // text goes into message.
    suspend fun reload() {
        try {
            val out = app.maintenance()
            reports = (0 until out.length()).map { out.getJSONObject(it) }
        } catch (e: Exception) { message = errText(e) }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { BackBar(tr("Maintenance"), onBack) },
        containerColor = UF.bg,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Text(
                tr("Report a fault on your vehicle. The office sees it straight away and replies under Messages."),
                color = UF.muted,
            )
            Spacer(Modifier.height(12.dp))
            Text(tr("What part?"), color = UF.navy, fontWeight = FontWeight.SemiBold)
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CATEGORIES.forEach { c ->
                    FilterChip(
                        selected = category == c,
                        onClick = { category = c },
                        label = { Text(tr(c)) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(tr("How serious?"), color = UF.navy, fontWeight = FontWeight.SemiBold)
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SEVERITY.forEach { (sv, hint) ->
                    FilterChip(
                        selected = severity == sv,
                        onClick = { severity = sv },
                        label = { Text(tr(sv) + "  ·  " + tr(hint)) },
                    )
                }
            }
            // Only a prompt: the send button's enabled rule does not look at severity, so a HIGH
            // report still goes through.
            if (severity == "HIGH") {
                Text(
                    tr("Don't drive the vehicle. Call control if you're on a load."),
                    color = UF.red, fontSize = 13.sp,
                )
            }
            // Caps the input at 1000 characters; longer pasted text keeps only its first 1000.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it.take(1000) },
                modifier = Modifier.fillMaxWidth().height(120.dp),
                label = { Text(tr("Describe the problem")) },
            )
            Spacer(Modifier.height(8.dp))
            // Optional photo preview, decoded at reduced size.
            val shot = photo
            // The preview and the photo button's label both read this one local copy of photo.
            shot?.let {
                // Keyed on the byte array, so decoding only reruns when a new photo arrives.
                // inSampleSize 8 decodes at one eighth of each side, so a 4000×3000 capture
                // becomes about 500×375. Undecodable bytes give null, and then no preview is
                // drawn.
                val bm = remember(it) {
                    android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size,
                        android.graphics.BitmapFactory.Options().apply { inSampleSize = 8 })
                        ?.asImageBitmap()
                }
                if (bm != null) {
                    androidx.compose.foundation.Image(
                        bitmap = bm, contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(140.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // The label switches from the attach wording to the replace wording as soon as a photo
            // is held.
            OutlinedButton(onClick = takePhoto, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (shot == null)
                        tr("Attach a photo (recommended)")
                    else
                        tr("Replace photo"),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Enabled only when the trimmed description has at least 5 characters and no send is
            // running. For example, "  ab  " trims to 2 characters, so the button stays disabled.
            Button(
                onClick = {
                    scope.launch {
                        busy = true; message = null
                        try {
                            // Read the photo once into a local so the null check and the upload
                            // use the same bytes, even if the state changes while the request is
                            // suspended. With a photo, the shrunk JPEG is uploaded first and the
                            // report carries its key.
                            val capturedPhoto = photo
                            // The upload runs before the report. If it throws, reportFault is
                            // never called, the catch shows the error, and the form keeps its
                            // contents so the driver can try again.
                            val photoRef = capturedPhoto?.let {
                                haul.upload("HAUL_MAINTENANCE", "image/jpeg", haul.shrinkJpeg(it))
                            }
                            // Sends the untranslated category key and severity code; only the
                            // on-screen labels are translated.
                            app.reportFault(
                                category = category,
                                severity = severity,
                                description = description.trim(),
                                photoRef = photoRef,
                            )
                            // Runs only after the report succeeds. Category and severity keep
                            // their last choices, while the text and photo are cleared.
                            description = ""; photo = null
                            message = tr("Report sent. The office will reply here and under Messages.")
                            // Runs inside the same coroutine, so busy stays true until the list
                            // has refreshed. Because reload catches its own errors, a failed
                            // refresh replaces the success notice with error text.
                            reload()
                        } catch (e: Exception) { message = errText(e) }
                        finally { busy = false }
                    }
                },
                enabled = description.trim().length >= 5 && !busy,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = UF.green),
            ) {
                // The spinner replaces the label for as long as busy is true.
                if (busy) CircularProgressIndicator(
                    color = Color.White, strokeWidth = 2.dp,
                    modifier = Modifier.size(20.dp),
                ) else Text(
                    tr("Report fault"),
                    color = Color.White, fontWeight = FontWeight.SemiBold,
                )
            }
            message?.let {
                Text(it, modifier = Modifier.padding(top = 8.dp), color = UF.navy)
            }

            if (reports.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Text(tr("My reports"), color = UF.navy, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                reports.forEach { r ->
                    CardBox(Modifier.padding(bottom = 6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The status passes through prettyStatus, so an unknown code such as
                            // ON_HOLD shows as "On hold".
                            Text(
                                r.optString("category") + "  ·  " +
                                    prettyStatus(r.optString("status")),
                                color = UF.navy, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            // The severity is formatted and then uppercased, so "HIGH" becomes
                            // "High" and then "HIGH" again. The colour depends on the raw value:
                            // an unknown or missing severity shows amber.
                            Text(
                                prettyStatus(r.optString("severity")).uppercase(),
                                color = when (r.optString("severity")) {
                                    "HIGH" -> UF.red
                                    "LOW" -> UF.green
                                    else -> UF.amber
                                },
                                fontWeight = FontWeight.Bold, fontSize = 11.sp,
                            )
                        }
                        // The time is appended only when createdAt is present, since optString
                        // returns an empty string for a missing key.
                        Text(
                            r.optString("description") +
                                (r.optString("createdAt").takeIf { it.isNotEmpty() }
                                    ?.let { "  ·  ${shortTime(it)}" } ?: ""),
                            color = UF.muted,
                        )
                        // Besides an empty or missing response, this also skips the literal text
                        // null, which is what optString returns for a JSON null.
                        r.optString("officeResponse").takeIf {
                            it.isNotEmpty() && it != "null"
                        }?.let { resp ->
                            Text(
                                tr("Office: ") + resp,
                                color = UF.navy, fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A report's status (or severity) in words: OPEN, IN_PROGRESS and FIXED have their own texts. */
internal fun prettyStatus(status: String): String = when (status) {
    "OPEN" -> tr("Open")
    "IN_PROGRESS" -> tr("Being attended to")
    "FIXED" -> tr("Fixed")
    else -> status.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** A report's time as the Messages tab shows a message's. */
internal fun shortTime(iso: String): String = whenText(iso)
