/*
 * These screens give a hauling driver two tabs: a board of open loads they can bid on, and a list
 * of jobs assigned to them that they start and mark delivered. Each tab polls HaulService every 20
 * seconds into Compose state. It shows a spinner until the first result or an error arrives.
 * Actions go through loadsAct or deliveriesAct, which set busy, run the call, refetch the list and
 * report the outcome in a snackbar. Starting a trip can end in startTracking, whose permission
 * prompt reports back to the launcher in DeliveriesTab. The delivery dialog turns a finger-drawn
 * signature into PNG bytes with signaturePng.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulBoard
import za.co.raltevex.urbanflowhauling.service.HaulBoardLoad
import za.co.raltevex.urbanflowhauling.service.HaulJob
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.service.TripLocationService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.errText
import za.co.raltevex.urbanflowhauling.widgets.rememberPhotoCapture
import za.co.raltevex.urbanflowhauling.widgets.shortPlace

/**
 * Maps vehicle class codes to display labels; a code not listed here has no entry, so a lookup
 * returns null rather than a label.
 */
internal val VEHICLE = mapOf(
    "BAKKIE" to "Bakkie",
    "VAN_1T" to "Panel van",
    "TRUCK_4T" to "Truck 4 t",
    "TRUCK_8T" to "Truck 8 t",
    "TRUCK_14T" to "Truck 14 t",
    "TAUTLINER_34T" to "Tautliner 34 t",
)

/**
 * Draws the white title strip at the top of both tabs. When subtitle is null, its row is left out
 * rather than left blank, so the strip gets shorter.
 */
@Composable
fun TabHeader(title: String, subtitle: String? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        Text(title, color = UF.navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) Text(subtitle, color = UF.muted, fontSize = 13.sp)
    }
}

/**
 * Draws two rows for the route: a navy dot for the origin and an amber dot for the destination,
 * each place passed through shortPlace. It emits rows and a spacer without its own container, so
 * the caller's Column does the stacking.
 */
@Composable
internal fun RouteLines(from: String, to: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(UF.navy))
        Spacer(Modifier.width(8.dp))
        Text(shortPlace(from), color = UF.text, fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(4.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(UF.amber))
        Spacer(Modifier.width(8.dp))
        Text(shortPlace(to), color = UF.text, fontWeight = FontWeight.SemiBold)
    }
}

// ───────────────────────────── Loads ─────────────────────────────

@Composable
fun LoadsTab(service: HaulService) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Stays null until the first successful fetch. A null board with no error is the state that
    // shows the spinner.
    val board = remember { mutableStateOf<HaulBoard?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the load whose offer dialog is open; setting it back to null closes the dialog.
    val offerFor = remember { mutableStateOf<HaulBoardLoad?>(null) }

    // Keyed on Unit, so the loop starts once when the tab enters composition and is cancelled when
    // it leaves. The first fetch runs at once, and a failed fetch is simply tried again 20 s
    // later.
    LaunchedEffect(Unit) {
        while (isActive) {
            reloadBoard(service, board, error)
            delay(20_000)
        }
    }

    Box(Modifier.fillMaxSize().background(UF.bg)) {
        Column(Modifier.fillMaxSize()) {
            TabHeader(tr("Find Loads"), tr("New delivery opportunities"))
            // The error sits above the content. Because reloadBoard leaves board untouched on
            // failure, an earlier board stays listed under the message until a fetch succeeds and
            // clears it.
            error.value?.let {
                Text(it, color = UF.red, modifier = Modifier.padding(16.dp))
            }
            val b = board.value
            if (b == null) {
                // With no board yet but an error set, only the error text shows and the spinner is
                // hidden.
                if (error.value == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = UF.green)
                    }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { LoadsTabBoardNote(b) }
                    // In FLEET mode the empty note is skipped even with no loads; the board note
                    // above is always the first item.
                    if (b.mode != "FLEET" && b.loads.isEmpty()) {
                        item { EmptyLoadsNote() }
                    }
                    // Rows are keyed by load id, so each keeps its place and state when a poll
                    // reorders, adds or drops loads.
                    items(b.loads.size, LoadsTabItemsKey({ (it as HaulBoardLoad).id }, b.loads),
                        LoadsTabItemsContentType(LoadsTabNullContentType, b.loads)) {
                        LoadsTabItemsContent(b.loads, scope, service, snack, busy, board, error, offerFor)(this, it)
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    offerFor.value?.let { load ->
        val amount = remember(load.id) {
            mutableStateOf(load.quotedPrice?.let { "%.0f".format(Locale.US, it) } ?: "")
        }
        val notes = remember(load.id) { mutableStateOf("") }
        // The filter below still lets through several dots, so input like "1.2.3" parses to null
        // and keeps Send disabled, as does an empty field.
        val value = amount.value.toDoubleOrNull()
        // The minimum offer is 50: "49.9" leaves Send disabled and "50" enables it.
        val valid = value != null && value >= 50
        // Confirm clears offerFor before the request runs, so the dialog is gone by then and the
        // outcome shows only in the snackbar.
        AlertDialog(
            onDismissRequest = { offerFor.value = null },
            title = { OfferDialogTitle() },
            text = {
                Column {
                    Text(
                        "${shortPlace(load.from)} → ${shortPlace(load.to)}",
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = amount.value,
                        onValueChange = { amount.value = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { AmountLabel() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = notes.value,
                        onValueChange = { notes.value = it.take(300) },
                        label = { NotesLabel() }
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = valid,
                    onClick = {
                        offerFor.value = null
                        loadsAct(scope, snack, busy, service, board, error, tr("Offer sent. The customer decides.")) {
                            // value is non-null at this point because the button is enabled only
                            // when valid.
                            offerLoad(service, load, value, notes)
                        }
                    }
                ) { OfferSendLabel() }
            },
            dismissButton = {
                TextButton(onClick = { offerFor.value = null }) { OfferCancelLabel() }
            }
        )
    }
}

// ──────────────────────────── Deliveries ──────────────────────────

@Composable
fun DeliveriesTab(service: HaulService) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Null until the first successful fetch; an empty list is a separate state that shows the "no
    // loads" text.
    val jobs = remember { mutableStateOf<List<HaulJob>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val deliverFor = remember { mutableStateOf<HaulJob?>(null) }
    // Holds the job awaiting the start-trip confirmation; null hides that dialog.
    val confirmStart = remember { mutableStateOf<HaulJob?>(null) }

    // The result map holds the user's answer for each requested permission. Either fine or coarse
    // location is enough to start tracking, and the notification answer is not checked. On a
    // denial only the toast appears.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val locationGranted = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (locationGranted) TripLocationService.start(ctx)
        else Toast.makeText(
            ctx,
            tr("Allow location so the customer can follow the load."),
            Toast.LENGTH_LONG
        ).show()
    }

    // Same polling as the loads tab: fetch immediately, then every 20 s until the tab leaves
    // composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            reloadJobs(service, jobs, error)
            delay(20_000)
        }
    }

    Box(Modifier.fillMaxSize().background(UF.bg)) {
        Column(Modifier.fillMaxSize()) {
            TabHeader(tr("My Deliveries"), tr("Loads assigned to you"))
            error.value?.let {
                Text(it, color = UF.red, modifier = Modifier.padding(16.dp))
            }
            val j = jobs.value
            if (j == null) {
                if (error.value == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = UF.green)
                    }
                }
            } else if (j.isEmpty()) {
                Text(
                    tr("No loads assigned to you right now. Take one under Loads."),
                    color = UF.muted,
                    modifier = Modifier.padding(24.dp)
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Rows are keyed by job id so they keep their identity across polls.
                    items(j.size, DeliveriesTabItemKey({ (it as HaulJob).id }, j),
                        DeliveriesTabItemContentType(DeliveriesTabItemNullContentType, j)) {
                        DeliveriesTabItemContent(it, j, ctx, busy, confirmStart, deliverFor)
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // Ask before starting the trip, then start tracking.
    confirmStart.value?.let { job ->
        AlertDialog(
            onDismissRequest = { confirmStart.value = null },
            title = { StartTripTitle() },
            text = { StartTripText() },
            confirmButton = {
                TextButton(onClick = {
                    confirmStart.value = null
                    deliveriesAct(scope, snack, busy, service, jobs, error, tr("Trip started. Drive safely.")) {
                        // The server start runs first, so tracking begins only after it succeeds.
                        // If start throws, no permission prompt appears and the error goes to the
                        // snackbar.
                        // Tracking may only open the permission prompt and return. The success
                        // snackbar shows whatever the user then answers.
                        startJob(service, job, ctx, permissionLauncher)
                    }
                }) { StartTripLabel() }
            },
            dismissButton = {
                TextButton(onClick = { confirmStart.value = null }) { TripCancelLabel() }
            }
        )
    }

    // The delivery dialog is cleared before submission starts, so the fresh states in
    // DeliverDialog are dropped and the next opening starts empty.
    deliverFor.value?.let { job ->
        DeliverDialog(
            job = job,
            onDismiss = { deliverFor.value = null },
            onSubmit = { name, notes, photo, signature ->
                deliverFor.value = null
                deliveriesAct(scope, snack, busy, service, jobs, error, tr("Delivered. Well done!")) {
                    // Tracking stops only after the delivery call succeeds, and only when no job
                    // is still on the road. If it throws, the service keeps running.
                    deliverJob(service, job, name, notes, photo, signature, ctx)
                }
            }
        )
    }
}

/** Starts trip tracking, or first asks for location (and, on Android 13+,
 *  notification) permission. */
internal fun startTracking(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // With permission already held, tracking starts at once. Otherwise this call only launches the
    // prompt and returns, and the start happens later in the launcher's callback.
    if (TripLocationService.hasLocationPermission(ctx)) {
        TripLocationService.start(ctx)
    } else {
        // Both fine and coarse are requested so that a user who grants only approximate location
        // still passes the callback's either-one check.
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION); add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions do
            // not ask for it.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        launcher.launch(perms.toTypedArray())
    }
}

/**
 * Opens a full-screen dialog for proof of delivery. usePlatformDefaultWidth = false lets the
 * Surface fill the whole screen instead of the platform's default dialog width.
 */
@Composable
private fun DeliverDialog(
    job: HaulJob,
    onDismiss: () -> Unit,
    onSubmit: (String, String?, ByteArray?, ByteArray?) -> Unit
) {
    // These states live only while deliverFor is set. Clearing it removes the dialog, so each
    // opening starts empty.
    val name = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    // Finished signature strokes, each a list of points in draw order.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The stroke under the finger right now, kept apart from the finished strokes.
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // The measured pad size; signaturePng uses it for the bitmap size and treats a zero width as
    // "nothing to render".
    val padSize = remember { mutableStateOf(IntSize.Zero) }
    // Each captured photo replaces the previous one, so only the latest is submitted.
    val takePhoto = rememberPhotoCapture { photo.value = it }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = UF.bg) {
            DeliverDialogContent(job, name, notes, photo, strokes, current, padSize, takePhoto, onSubmit, onDismiss)
        }
    }
}

// Renders the drawn strokes as a white PNG, or null when nothing was drawn.
internal fun signaturePng(strokes: List<List<Offset>>, padSize: MutableState<IntSize>): ByteArray? {
    // Also returns null when the pad was never measured (width 0), even if strokes exist.
    if (strokes.isEmpty() || padSize.value.width == 0) return null
    // The bitmap has the pad's measured pixel size.
    val bitmap = Bitmap.createBitmap(padSize.value.width, padSize.value.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Filled white first; otherwise the ARGB_8888 bitmap starts transparent.
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 6f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }
    for (stroke in strokes) {
        // A tap leaves a one-point stroke, and the loop below draws nothing for it, so it is drawn
        // as a point, round because of the ROUND cap. An empty stroke draws nothing at all.
        if (stroke.size == 1) canvas.drawPoint(stroke[0].x, stroke[0].y, paint)
        // Joins consecutive points: a stroke of 3 points gives 2 line segments.
        for (i in 1 until stroke.size) {
            canvas.drawLine(stroke[i - 1].x, stroke[i - 1].y, stroke[i].x, stroke[i].y, paint)
        }
    }
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    // Frees the pixel memory at once; the encoded bytes are already in out.
    bitmap.recycle()
    return out.toByteArray()
}

// ───────────────────────────── Helpers ─────────────────────────────

private suspend fun reloadBoard(
    service: HaulService,
    board: MutableState<HaulBoard?>,
    error: MutableState<String?>
) {
    // On success the error is cleared; on failure the error text is set and board keeps its last
    // value.
    try { board.value = service.board(); error.value = null } catch (e: Exception) { error.value = errText(e) }
}

private suspend fun reloadJobs(
    service: HaulService,
    jobs: MutableState<List<HaulJob>?>,
    error: MutableState<String?>
) {
    // Same rule as reloadBoard: a failure sets error and keeps the previous job list.
    try { jobs.value = service.jobs(); error.value = null } catch (e: Exception) { error.value = errText(e) }
}

/**
 * Runs in the tab's composition scope, so leaving the tab cancels it. The order is action,
 * refetch, snackbar. If block throws, the refetch is skipped and the error shows in the snackbar.
 * A failed refetch is caught inside reloadBoard, so the success message still shows, with the
 * error text above the list.
 */
internal fun loadsAct(
    scope: CoroutineScope,
    snack: SnackbarHostState,
    busy: MutableState<Boolean>,
    service: HaulService,
    board: MutableState<HaulBoard?>,
    error: MutableState<String?>,
    done: String,
    block: suspend () -> Unit
) {
    scope.launch {
        // showSnackbar suspends until the snackbar is dismissed or times out, so busy stays true
        // until the message has gone.
        busy.value = true
        try {
            block()
            reloadBoard(service, board, error)
            snack.showSnackbar(done)
        } catch (e: Exception) {
            snack.showSnackbar(errText(e))
        } finally {
            // Reset on success, failure or cancellation alike.
            busy.value = false
        }
    }
}

/**
 * Same flow as loadsAct, but the refetch after a successful block is reloadJobs, so the deliveries
 * list is refreshed.
 */
private fun deliveriesAct(
    scope: CoroutineScope,
    snack: SnackbarHostState,
    busy: MutableState<Boolean>,
    service: HaulService,
    jobs: MutableState<List<HaulJob>?>,
    error: MutableState<String?>,
    done: String,
    block: suspend () -> Unit
) {
    scope.launch {
        busy.value = true
        try {
            block()
            reloadJobs(service, jobs, error)
            snack.showSnackbar(done)
        } catch (e: Exception) {
            snack.showSnackbar(errText(e))
        } finally {
            busy.value = false
        }
    }
}
