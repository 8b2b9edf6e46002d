/*
 * Renders the driver's home dashboard and keeps it fed from HaulAppService: a polling loop keyed
 * on refreshKey calls app.home() every 20 seconds and stores the result in the home state that the
 * header, cards and lists read, and each successful load pushes the unread count out through
 * onUnread. Most taps become HomeAction values handed to onAction, while map navigation and
 * dialling go straight to navigateTo and dial. The online toggle runs app.setOnline behind a
 * toggling flag and then reloads, and the SOS tile checks the call permission, opens a confirm
 * dialog and only then launches sendPanic. Private composables draw the tiles, the stop timeline
 * with its status pills and the vehicle card from one HaulHome snapshot, and top-level helpers
 * taking MutableState, plus lastLocation, provide load, toggle, permission and location steps
 * outside the composable.
 */
package za.co.raltevex.urbanflowhauling.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowhauling.R
import za.co.raltevex.urbanflowhauling.config.ApiConfig
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulHome
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText
import za.co.raltevex.urbanflowhauling.widgets.dial
import za.co.raltevex.urbanflowhauling.widgets.navigateTo
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import za.co.raltevex.urbanflowhauling.service.HomeStop
import za.co.raltevex.urbanflowhauling.widgets.errText
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import za.co.raltevex.urbanflowhauling.i18n.Lang
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.FlowRow
import za.co.raltevex.urbanflowhauling.service.HomeVehicle

/**
 * Driver home screen. Changing refreshKey restarts the polling loop, onAction receives every
 * navigation request the screen cannot handle itself, and onUnread receives the unread message
 * count after each successful load.
 */
@Composable
fun HomeScreen(app: HaulAppService, refreshKey: Int, onAction: (HomeAction) -> Unit, onUnread: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no load has succeeded yet, and several sections read it as "loading": the chip is
    // disabled, the cleared card shows its checking text, Today's Deliveries shows a spinner and
    // the vehicle card says it is loading.
    var home by remember { mutableStateOf<HaulHome?>(null) }
    // Holds the last failure message and is cleared on the next success; home is not reset on
    // failure, so the screen keeps the previous data with the error text above it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while an online/offline request is in flight; it both blocks a second toggle and swaps
    // the chip's dot for a spinner.
    var toggling by remember { mutableStateOf(false) }
    // Flags for the online dropdown, the cleared explainer dialog and the SOS confirm dialog; each
    // dialog is drawn only while its flag is true.
    var showOnlineMenu by remember { mutableStateOf(false) }
    var showCleared by remember { mutableStateOf(false) }
    var showSosConfirm by remember { mutableStateOf(false) }

    // On success it replaces home, clears error and reports the new unread count (0 when home is
    // null). Any failure keeps the previous home and records only the message, so a failure whose
    // message is null leaves no error text on screen.
    suspend fun reload() {
        try {
            home = app.home()
            error = null
            onUnread(home?.unreadMessages ?: 0)
        } catch (t: Throwable) {
            error = t.message
        }
    }
    // Refresh every 20 seconds while the screen is active.
    LaunchedEffect(refreshKey) {
        // Because the effect is keyed on refreshKey, a new key cancels the running loop and starts
        // a fresh one that reloads at once instead of waiting out the rest of the 20 second delay;
        // isActive and the cancellable delay end the loop when the screen leaves composition.
        while (isActive) { reload(); delay(20_000) }
    }

    // Returns at once if a toggle is already running. toggling is set before the coroutine starts,
    // so a second tap in the same frame is already blocked. After a successful setOnline it
    // reloads so the chip shows the server's state, and finally clears toggling even on failure.
    fun setOnline(on: Boolean) {
        if (toggling) return
        toggling = true
        scope.launch {
            try {
                app.setOnline(on)
                error = null
                // reload catches its own failures into error, so the catch below only sees
                // failures of app.setOnline.
                reload()
            } catch (t: Throwable) {
                error = t.message
            } finally {
                toggling = false
            }
        }
    }

    // Call-permission launcher for SOS.
    val callPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(context, tr("Call permission denied"), Toast.LENGTH_SHORT).show()
        }
        // Runs after a grant and after a denial alike, so the SOS confirm dialog still opens when
        // the call permission is refused; the denial only adds a toast.
        showSosConfirm = true
    }

    // Local copies of the delegated state, so Kotlin can smart-cast them to non-null in the checks
    // below; a delegated var cannot be smart-cast.
    val h = home
    val displayError = error
    // The whole screen is one vertical scroll. Padding comes after verticalScroll, so the side
    // padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header — logo + online. The Row contains a weighted Column (the logo + subtitle) so
        // the side buttons keep their size. Order: hamburger · Online pill · messages.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Opening the menu is left to the caller through HomeAction.MENU.
            IconButton(onClick = { onAction(HomeAction.MENU) }) {
                Icon(Icons.Filled.Menu, contentDescription = tr("Menu"), tint = UF.text, modifier = Modifier.size(26.dp))
            }
            Spacer(Modifier.width(4.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The wordmark is one annotated string with two spans, so the two words get
                // separate colours inside a single FitText.
                FitText(buildAnnotatedString { withStyle(SpanStyle(color = UF.navy)) { append("Urban") }; withStyle(SpanStyle(color = UF.green)) { append("Flow") } }, size = 25.sp, color = UF.navy, weight = FontWeight.ExtraBold)
                FitText(tr("Hauling Driver"), size = 13.sp, color = UF.navy, weight = FontWeight.Medium)
            }
            // Online status chip; the Online / Offline menu anchors to the chip.
            Box(contentAlignment = Alignment.TopStart) {
                // Tappable only once home has loaded and no toggle is running. Before the first
                // load h is null, so the chip shows the grey Offline look and cannot be opened.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(if (h?.online == true) UF.pillBg else Color(0xFFF1F2F4))
                        .clickable(enabled = h != null && !toggling) { showOnlineMenu = true }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner takes the status dot's 12dp slot, so the chip keeps its width
                    // while toggling.
                    if (toggling) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = UF.green, strokeWidth = 2.dp)
                    } else {
                        Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(if (h?.online == true) Color(0xFF02803C) else UF.navOff))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(if (h?.online == true) tr("Online") else tr("Offline"), color = UF.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = UF.text)
                }
                // Both items call setOnline even when the driver is already in that state, so
                // picking the current state still sends a request and a reload.
                DropdownMenu(expanded = showOnlineMenu, onDismissRequest = { showOnlineMenu = false }) {
                    DropdownMenuItem(
                        text = { Text(tr("Online")) },
                        onClick = { showOnlineMenu = false; setOnline(true) }
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Offline")) },
                        onClick = { showOnlineMenu = false; setOnline(false) }
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // Treated as 0 until home loads, which hides the badge.
            val unread = h?.unreadMessages ?: 0
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { onAction(HomeAction.MESSAGES) }) {
                    Icon(Icons.Filled.Message, contentDescription = tr("Messages"), tint = UF.text, modifier = Modifier.size(22.dp))
                }
                if (unread > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = (-4).dp, y = 4.dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(UF.red),
                        contentAlignment = Alignment.Center
                    ) {
                        // Counts above 9 are capped in the badge: 12 shows "9+", and 9 shows "9".
                        Text(if (unread > 9) "9+" else unread.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Hero image (bundled landscape asset)
        Image(
            painter = painterResource(R.drawable.haul_hero),
            contentDescription = tr("Move more for a stronger South Africa"),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2.5544217f)
                .clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.height(12.dp))

        // Shown above the cards while the last good home stays on screen.
        if (displayError != null) {
            Text(displayError, color = UF.red, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }

        // Cleared-for-hauling status card — tap opens an explainer listing what's valid or
        // what still needs sorting.
        val cleared = h == null || h.clearedOk
        // cleared is true while h is null, so before the first load the card is green with the
        // checking text rather than a warning. The card can only be tapped after a load, which
        // keeps the dialog below from opening without data.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(if (cleared) UF.greenSoft else UF.redSoft)
                .clickable(enabled = h != null) { showCleared = true }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (cleared) Icons.Filled.VerifiedUser else Icons.Filled.Warning,
                contentDescription = null, modifier = Modifier.size(46.dp),
                tint = if (cleared) UF.green else UF.red
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Title and detail go through tr when present; before the first load the title
                // falls back to the checking text and the detail is empty.
                Text(h?.clearedTitle?.let { tr(it) } ?: tr("Checking your documents…"),
                    color = UF.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(h?.clearedDetail?.let { tr(it) } ?: "", color = UF.muted, fontSize = 14.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = UF.text)
        }
        Spacer(Modifier.height(14.dp))

        // ── Big 4 ───────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The row's IntrinsicSize.Min height together with fillMaxHeight inside BigTile makes
            // all four equally weighted tiles as tall as the tallest one, even when a title wraps
            // to two lines.
            BigTile(Icons.Filled.Inventory2, tr("Find Loads"), tr("New delivery opportunities"), Modifier.weight(1f)) { onAction(HomeAction.LOADS) }
            BigTile(Icons.AutoMirrored.Filled.Assignment, tr("My Deliveries"), tr("Today's assignments"), Modifier.weight(1f)) { onAction(HomeAction.DELIVERIES) }
            // Subtitle, colour and check mark all follow checkedToday; a null home counts as not
            // checked.
            BigTile(Icons.Filled.LocalShipping, tr("Vehicle Check"),
                if (h?.checkedToday == true) tr("Done today") else tr("Pre-trip inspection"),
                Modifier.weight(1f), checked = h?.checkedToday == true) { onAction(HomeAction.VEHICLE_CHECK) }
            BigTile(Icons.Filled.PinDrop, tr("Service Areas"), tr("Regions & hotspots"), Modifier.weight(1f)) { onAction(HomeAction.AREAS) }
        }

        Spacer(Modifier.height(16.dp))

        // ── Today's Deliveries (live) ───────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(UF.panel).padding(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Today's Deliveries"), modifier = Modifier.weight(1f), color = Color.White,
                    fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                // The date always uses the Africa/Johannesburg zone and English day and month
                // names, whatever the device zone or app language; it is recomputed on each
                // recomposition.
                Text(
                    LocalDate.now(ZoneId.of("Africa/Johannesburg"))
                        .format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)),
                    color = Color(0xFFC9D3E1), fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(10.dp))

            // Three cases: no home yet shows a spinner, a loaded home with no stops shows the
            // empty message, and otherwise each stop becomes a timeline row.
            val stops = h?.stops .orEmpty()
            if (h == null) {
                Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = UF.green)
                }
            } else if (stops.isEmpty()) {
                Text(tr("No deliveries today. Find Loads to get started."),
                    color = Color(0xFFC9D3E1), fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 14.dp))
            } else {
                stops.forEachIndexed { index, stop ->
                    val isFirst = index == 0
                    val isLast = index == stops.lastIndex
                    // The line above a stop is green when the previous stop is DONE or
                    // IN_PROGRESS, and StopRow draws the line below a stop from that stop's own
                    // state using the same test, so both halves of each connector match. With
                    // states DONE, NAVIGATE, UPCOMING, the first connector is green and the second
                    // grey. The first stop has no previous stop, so prevDone is false.
                    val prevDone = index > 0 && (stops[index - 1].state == "DONE" || stops[index - 1].state == "IN_PROGRESS")
                    // Tapping a stop opens navigation to that stop only. onStatusClick switches to the
                    // deliveries screen without navigating.
                    StopRow(stop, isFirst, isLast, prevDone,
                        onClick = { navigateTo(context, stop.lat, stop.lng, stop.address) },
                        onStatusClick = { onAction(HomeAction.DELIVERIES) })
                }
            }

            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    // If there's a next stop, navigate to it directly; otherwise go to Find Loads.
                    val next = h?.next
                    if (next != null) {
                        // With a next stop, the map app is opened for it and the screen also
                        // switches to deliveries; without one, including while home is still
                        // loading, the button goes to Find Loads.
                        navigateTo(context, next.lat, next.lng, next.address)
                        onAction(HomeAction.DELIVERIES)
                    } else {
                        onAction(HomeAction.LOADS)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = UF.green)
            ) {
                Icon(Icons.Filled.NearMe, contentDescription = null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(10.dp))
                // The label uses the same h?.next test as onClick, so the text always matches what
                // the tap does.
                FitText(if (h?.next != null) tr("Start Next Delivery") else tr("Find Loads"),
                    size = 19.sp, color = Color.White, weight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── Quick actions ───────────────────────────────────────────────────
        // Five evenly-spaced tiles; "Emergency" is the highlighted one.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // With CALL_PHONE already granted the confirm dialog opens straight away; otherwise
            // the permission request runs first and its callback opens the dialog.
            SmallTile(tr("Emergency"), tr("Get immediate\nassistance"), Modifier.weight(1f), sos = true) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    showSosConfirm = true
                } else {
                    callPermLauncher.launch(Manifest.permission.CALL_PHONE)
                }
            }
            // Dials the control number from ApiConfig through dial, without leaving the screen.
            SmallTile(tr("Call\nControl"), tr("24/7 Support"), Modifier.weight(1f), Icons.Filled.Phone) { dial(context, ApiConfig.CONTROL_PHONE) }
            SmallTile(tr("Fuel &\nExpenses"), tr("Log fuel, tolls,\nreceipts"), Modifier.weight(1f), Icons.Filled.LocalGasStation) { onAction(HomeAction.EXPENSES) }
            SmallTile(tr("Maintenance"), tr("Report issues"), Modifier.weight(1f), Icons.Filled.Build) { onAction(HomeAction.MAINTENANCE) }
            SmallTile(tr("Earnings"), tr("View income\nand trips"), Modifier.weight(1f), Icons.Filled.BarChart) { onAction(HomeAction.EARNINGS) }
        }

        Spacer(Modifier.height(14.dp))
        // VehicleCard gets the whole home, not just the vehicle, so it can tell loading apart from
        // no vehicle assigned.
        VehicleCard(h) { onAction(HomeAction.VEHICLE_CHECK) }
        Spacer(Modifier.height(20.dp))
    }

    // Reads the h snapshot, so a reload that lands while the dialog is open redraws it with the
    // new clearance data.
    if (showCleared && h != null) {
        AlertDialog(
            onDismissRequest = { showCleared = false },
            confirmButton = { TextButton(onClick = { showCleared = false }) { Text(tr("Got it")) } },
            title = { Text(tr(h.clearedTitle)) },
            text = {
                Column {
                    if (h.clearedOk) {
                        Text(tr("Your licence, vetting and vehicle documents are all valid for hauling."))
                    } else {
                        Text(tr("To be cleared for hauling, sort out:"))
                        Spacer(Modifier.height(8.dp))
                        // Each reason is translated and bulleted; an empty list shows only the
                        // header and the upload hint.
                        for (reason in h.clearedReasons) Text("• " + tr(reason))
                        Spacer(Modifier.height(8.dp))
                        Text(tr("Upload documents in the UrbanFlow Drive app, or call control."), color = UF.muted, fontSize = 13.sp)
                    }
                }
            }
        )
    }

    // SOS confirm dialog.
    if (showSosConfirm) {
        // Send closes the dialog before launching sendPanic. The launch uses the screen's
        // remembered scope, which is cancelled when the screen leaves composition.
        AlertDialog(
            onDismissRequest = { showSosConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showSosConfirm = false
                    // sendPanic toasts the result itself and dials control when it can't send.
                    scope.launch { sendPanic(context, app) }
                }) { Text(tr("Send")) }
            },
            dismissButton = {
                TextButton(onClick = { showSosConfirm = false }) { Text(tr("Cancel")) }
            },
            title = { Text(tr("Send SOS?")) },
            text = { Text(tr("Control will be paged with your current location. Only use this in a genuine emergency.")) }
        )
    }
}

/**
 * Reload that writes into MutableState holders: on success it stores the result, clears the error
 * and reports fresh.unreadMessages; it catches Exception only and stores errText of it, leaving
 * the previous home in place.
 */
private suspend fun reloadHome(
    service: HaulAppService,
    refreshMessages: (Int) -> Unit,
    home: MutableState<HaulHome?>,
    error: MutableState<String?>,
) {
    try {
        val fresh = service.home()
        home.value = fresh
        error.value = null
        refreshMessages(fresh.unreadMessages)
    } catch (e: Exception) {
        error.value = errText(e)
    }
}

/**
 * Toggle that works on MutableState holders. togglingOnline is set inside the launched coroutine
 * and cleared in finally; a failed setOnline shows a long toast and does not touch error.
 */
private fun setHomeOnline(
    scope: CoroutineScope,
    service: HaulAppService,
    context: Context,
    togglingOnline: MutableState<Boolean>,
    refreshMessages: (Int) -> Unit,
    home: MutableState<HaulHome?>,
    error: MutableState<String?>,
    value: Boolean,
) {
    scope.launch {
        togglingOnline.value = true
        try {
            service.setOnline(value)
            // Reload failures are caught inside reloadHome and go to error, so the toast below
            // only reports a failed setOnline.
            reloadHome(service, refreshMessages, home, error)
        } catch (e: Exception) {
            Toast.makeText(context, errText(e), Toast.LENGTH_LONG).show()
        } finally {
            togglingOnline.value = false
        }
    }
}

/**
 * Handles a location permission result: a grant sets the flag, and a refusal shows a toast and
 * leaves the flag as it was rather than setting it false.
 */
private fun setLocationGranted(
    context: Context,
    locationGranted: MutableState<Boolean>,
    ok: Boolean,
) {
    if (ok) {
        locationGranted.value = true
    } else {
        Toast.makeText(context, tr("Location is needed so control can find you."), Toast.LENGTH_LONG).show()
    }
}

/**
 * Opens navigation to the stop's coordinates, with its address passed along.
 */
private fun navigateToStop(
    context: Context,
    stop: HomeStop,
) {
    navigateTo(context, stop.lat, stop.lng, stop.address)
}

/**
 * If fine location is already granted the flag is set at once with no prompt; otherwise the system
 * request is launched and the result arrives through the launcher's callback.
 */
private fun requestLocationPermission(
    context: Context,
    locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    locationGranted: MutableState<Boolean>,
) {
    if (
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        locationGranted.value = true
    } else {
        locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

// Newest last-known fix across the gps, network and passive providers; null without any location permission.
internal fun lastLocation(context: Context): Location? {
    // Either fine or coarse permission is enough to continue; only when both are missing does it
    // return null.
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Each provider is queried on its own; a provider that throws or has no fix is dropped, so one
    // failing provider does not lose the others.
    val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (e: Exception) {
                null
            }
        }
    // Picks by fix time, not accuracy: a gps fix at time 1000 loses to a network fix at time 5000.
    // An empty list gives null.
    return candidates.maxByOrNull { it.time }
}

// Clickable tile with an icon, an optional check mark, a title and a subtitle.
@Composable private fun BigTile(vector: ImageVector, title: String, subtitle: String, modifier: Modifier, checked: Boolean = false, onClick: () -> Unit) {
    // fillMaxHeight works with the parent row's IntrinsicSize.Min so that tiles in one row share a
    // height.
    Column(modifier.fillMaxHeight().clip(RoundedCornerShape(16.dp)).background(UF.tileBg).clickable(onClick = onClick).padding(horizontal = 3.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            Icon(vector, null, Modifier.size(38.dp), tint = UF.navy)
            // The check mark sits on the icon's bottom-right corner with a white disc behind it,
            // so it stays visible over the icon.
            if (checked) Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp).align(Alignment.BottomEnd).background(Color.White, CircleShape), tint = UF.green)
        }
        Spacer(Modifier.height(8.dp))
        // The title turns on shrink for every language code except "en"; the subtitle always does.
        FitText(title, 13.sp, UF.text, weight = FontWeight.SemiBold, maxLines = 2, align = TextAlign.Center, shrink = Lang.code != "en")
        Spacer(Modifier.height(2.dp))
        FitText(subtitle, 10.sp, if (checked) UF.green else UF.muted, maxLines = 2, align = TextAlign.Center, shrink = true)
    }
}

/**
 * Smaller quick-action tile. sos draws a red "SOS" disc instead of an icon and wins if an icon is
 * also given; with no icon and sos false, only the spacer and text are shown.
 */
@Composable
private fun SmallTile(title: String, subtitle: String, modifier: Modifier, icon: ImageVector? = null, sos: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(UF.tileBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (sos) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(UF.sosRed),
                contentAlignment = Alignment.Center
            ) { Text("SOS", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(32.dp), tint = UF.navy)
        }
        Spacer(Modifier.height(6.dp))
        // Only the English language code keeps the normal fit for titles. Every other code turns
        // on shrink.
        FitText(title, 11.sp, UF.navy, weight = FontWeight.SemiBold, maxLines = 2, align = TextAlign.Center, shrink = Lang.code != "en")
        // The subtitle may take three lines, and embedded "\n" breaks in the callers' strings use
        // up those lines.
        FitText(subtitle, 9.sp, UF.muted, maxLines = 3, align = TextAlign.Center, shrink = true)
    }
}

// A stop in the home list, with its route line, state marker, labels and status pill.
@Composable
private fun StopRow(stop: HomeStop, isFirst: Boolean, isLast: Boolean, topLineActive: Boolean, onStatusClick: () -> Unit, onClick: () -> Unit) {
    // The line below this stop turns green once the stop is DONE or IN_PROGRESS, matching the
    // prevDone test used for the next row's upper line.
    val bottomLineActive = stop.state == "DONE" || stop.state == "IN_PROGRESS"
    Row(
        Modifier.fillMaxWidth().height(76.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Timeline node; the first stop has no line above it and the last none below it.
        Canvas(Modifier.width(22.dp).fillMaxHeight()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Lines stop at the node's edge: with the row's 76dp height, cy is 38dp, so the upper
            // line runs from 0 to 28dp and the lower one from 48 to 76dp.
            val r = 10.dp.toPx()
            val sw = 3.dp.toPx()
            val center = Offset(cx, cy)
            if (!isFirst) drawLine(if (topLineActive) UF.greenBright else UF.panelLine, Offset(cx, 0f), Offset(cx, cy - r), sw)
            if (!isLast) drawLine(if (bottomLineActive) UF.greenBright else UF.panelLine, Offset(cx, cy + r), Offset(cx, size.height), sw)
            // DONE and IN_PROGRESS get a filled green node with a white centre, NAVIGATE gets a
            // blue ring with a larger white centre, and every other state, including
            // AWAITING_PAYMENT, gets a plain white disc.
            when (stop.state) {
                "DONE", "IN_PROGRESS" -> {
                    drawCircle(UF.greenBright, radius = r, center = center)
                    drawCircle(Color.White, radius = r * 0.45f, center = center)
                }
                "NAVIGATE" -> {
                    drawCircle(UF.blue, radius = r, center = center, style = Stroke(width = sw))
                    drawCircle(Color.White, radius = r * 0.55f, center = center)
                }
                else -> drawCircle(Color.White, radius = r, center = center)
            }
        }
        Spacer(Modifier.width(8.dp))
        // A missing time shows "--:--"; the fixed 46dp width with no wrapping keeps the icons and
        // labels of every row aligned.
        Text(
            stop.time ?: "--:--",
            modifier = Modifier.width(46.dp),
            color = if (stop.state == "NAVIGATE") Color(0xFF3B8BFF) else Color.White,
            fontSize = 16.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, softWrap = false,
        )
        Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Any kind other than "PICKUP", including an unknown one, is labelled as a drop-off.
            FitText(
                if (stop.kind == "PICKUP") tr("Pickup") else tr("Drop-off"),
                size = 15.sp, weight = FontWeight.SemiBold, color = Color.White,
            )
            Text(
                stop.place, color = Color(0xFFC9D3E1), fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(6.dp))
        // onStatusClick only fires from the Navigate pill; the rest of the row opens navigation
        // through onClick.
        StatusPill(stop.state, onStatusClick)
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
    }
}

@Composable
private fun StatusPill(status: String, onClick: () -> Unit) {
    // Unrecognised states fall through to the Upcoming label and chip colour; the pill keeps a
    // fixed 86dp width, so pills line up across rows.
    val (label, color) = when (status) {
        "NAVIGATE" -> tr("Navigate") to UF.blue
        "IN_PROGRESS" -> tr("In Progress") to UF.green
        "DONE" -> tr("Done") to Color(0xFF15633F)
        "AWAITING_PAYMENT" -> tr("Awaiting pay") to UF.amber
        else -> tr("Upcoming") to UF.panelChip
    }
    // Only the navigate pill reacts to taps.
    Row(
        Modifier.width(86.dp).clip(RoundedCornerShape(22.dp)).background(color)
            .clickable(enabled = status == "NAVIGATE", onClick = onClick).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (status == "NAVIGATE") {
            Icon(Icons.Default.NearMe, null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
        }
        FitText(label, 12.sp, Color.White, weight = FontWeight.Medium)
    }
}

/**
 * Three states: home null shows the loading text, a loaded home without a vehicle shows the
 * not-assigned text and hint, and otherwise make, model, registration and badges are shown. Any
 * tap on the card calls onClick.
 */
@Composable
private fun VehicleCard(home: HaulHome?, onClick: () -> Unit) {
    val v = home?.vehicle
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(UF.vehicleCard)
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The van picture has a fixed width, so the text column gets the rest of the row.
        Image(painterResource(R.drawable.haul_van), null, modifier = Modifier.width(104.dp).aspectRatio(145f/66f))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            if (v == null) {
                Text(if (home == null) tr("Loading vehicle…") else tr("No vehicle assigned"),
                    color = UF.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                if (home != null) Text(tr("Your fleet owner assigns one in the UrbanFlow Drive app."), color = UF.muted, fontSize = 12.sp)
            } else {
                Text("${v.make} ${v.model}", color = UF.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The capacity part is added only when capacityKg is non-null, and it is passed to
                // tr as a whole number, so 1500.7 becomes 1500.
                Text("${v.registration}${v.capacityKg?.let { " · ${tr("up to {0} kg", it.toInt())}" } ?: ""}",
                    color = UF.muted, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                // FlowRow moves badges to a new line when the card is too narrow, rather than
                // clipping them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Badge(tr("Roadworthy"), v.roadworthy); Badge(tr("Licensed"), v.licensed); Badge(tr("Insured"), v.insured)
                }
            }
        }
        Icon(Icons.Default.ChevronRight, null, tint = UF.text)
    }
}

// Small rounded status badge: a check icon when ok, a warning icon otherwise.
@Composable private fun Badge(text: String, ok: Boolean) {
    // A true flag gives the badge colours and a check; a false flag gives amber with a warning
    // icon.
    Row(modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (ok) UF.badgeBg else UF.amberSoft)
        .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning, null, modifier = Modifier.size(14.dp),
            tint = if (ok) Color(0xFF2D9658) else UF.amber)
        Spacer(Modifier.width(4.dp))
        // Badge text never wraps, so each badge stays one line high inside the FlowRow.
        Text(text, fontSize = 10.sp, color = if (ok) UF.badgeText else UF.amber, softWrap = false, maxLines = 1)
    }
}
