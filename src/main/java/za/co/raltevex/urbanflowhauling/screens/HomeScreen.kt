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
import androidx.compose.runtime.mutableStateOf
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
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulHome
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText
import za.co.raltevex.urbanflowhauling.widgets.dial
import za.co.raltevex.urbanflowhauling.widgets.navigateTo

@Composable
fun HomeScreen(app: HaulAppService, refreshKey: Int, onAction: (HomeAction) -> Unit, onUnread: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var home by remember { mutableStateOf<HaulHome?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var toggling by remember { mutableStateOf(false) }
    var showOnlineMenu by remember { mutableStateOf(false) }
    var showCleared by remember { mutableStateOf(false) }
    var showSosConfirm by remember { mutableStateOf(false) }

    suspend fun reload() {
        try {
            // If this throws, home keeps its last value, so the screen goes on showing the old
            // data with the error text above the cards.
            home = app.home()
            error = null
            // Runs only after a successful fetch, so the caller's unread count stays at its last
            // good value when a reload fails.
            onUnread(home?.unreadMessages ?: 0)
        } catch (t: Throwable) {
            error = t.message
        }
    }
    // Refresh every 20 seconds while the screen is active.
    LaunchedEffect(refreshKey) {
        // Changing refreshKey cancels this loop and starts a new one, so a reload runs at once
        // rather than waiting out the current 20 000 ms delay.
        while (isActive) { reload(); delay(20_000) }
    }

    fun setOnline(on: Boolean) {
        // The flag blocks a second request while one is in flight; the chip's clickable is also
        // disabled while it is set.
        if (toggling) return
        toggling = true
        scope.launch {
            try {
                app.setOnline(on)
                // The reload after the change makes the pill show the status the service returns,
                // not the value that was requested.
                reload()
                error = null
            } catch (t: Throwable) {
                error = t.message
            } finally {
                // Reset in finally so the chip is enabled again after a failure as well as after a
                // success.
                toggling = false
            }
        }
    }

    // Call-permission launcher for SOS.
    val callPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            android.widget.Toast.makeText(context, tr("Call permission denied"), android.widget.Toast.LENGTH_SHORT).show()
        }
        // The SOS dialog opens whether or not the permission was granted; a denial only adds the
        // toast first.
        showSosConfirm = true
    }

    // These are copied to plain locals because delegated state vars cannot be smart-cast, and the
    // null checks below rely on smart casts.
    val h = home
    val displayError = error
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
            IconButton(onClick = { onAction(HomeAction.MENU) }) {
                Icon(Icons.Filled.Menu, contentDescription = tr("Menu"), tint = UF.text, modifier = Modifier.size(26.dp))
            }
            Spacer(Modifier.width(4.dp))
            // The weight lets the logo column take the leftover width, so the menu, chip and
            // message buttons keep their natural size.
            Column(modifier = Modifier.weight(1f)) {
                FitText(buildAnnotatedString { withStyle(SpanStyle(color = UF.navy)) { append("Urban") }; withStyle(SpanStyle(color = UF.green)) { append("Flow") } }, baseSize = 25.sp, color = UF.navy, weight = FontWeight.ExtraBold)
                FitText(tr("Hauling Driver"), baseSize = 13.sp, color = UF.navy, weight = FontWeight.Medium)
            }
            // Online status chip; the Online / Offline menu anchors to the chip.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(if (h?.online == true) UF.pillBg else Color(0xFFF1F2F4))
                        .clickable(enabled = h != null && !toggling) { showOnlineMenu = true }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While a toggle is running, the status dot is replaced by a spinner of the
                    // same 12 dp size, so the chip does not change width.
                    if (toggling) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = UF.green, strokeWidth = 2.dp)
                    } else {
                        Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(if (h?.online == true) Color(0xFF02803C) else UF.navOff))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(if (h?.online == true) tr("Online") else tr("Offline"), color = UF.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = UF.text)
                }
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
                        // Capped at two characters so the badge fits its 20 dp circle: 7 shows
                        // "7", while 10 or 42 both show "9+".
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

        // The error sits below the header and leaves the rest of the screen in place, so stale
        // cards can stay visible under a failure message.
        if (displayError != null) {
            Text(displayError, color = UF.red, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }

        // Cleared-for-hauling status card — tap opens an explainer listing what's valid or
        // what still needs sorting.
        val cleared = h == null || h.clearedOk
        // While home is still null, the card counts as cleared, so it shows the green style
        // instead of a red warning during loading; taps stay disabled until data arrives.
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
                // The loading text appears only while home is null; once loaded, the title and
                // detail come from the service and go through tr.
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
            // The row uses IntrinsicSize.Min, so the weighted tiles share one height, set by the
            // tallest subtitle.
            BigTile(Icons.Filled.Inventory2, tr("Find Loads"), tr("New delivery opportunities"), Modifier.weight(1f)) { onAction(HomeAction.LOADS) }
            BigTile(Icons.AutoMirrored.Filled.Assignment, tr("My Deliveries"), tr("Today's assignments"), Modifier.weight(1f)) { onAction(HomeAction.DELIVERIES) }
            BigTile(Icons.Filled.LocalShipping, tr("Vehicle Check"),
                if (h?.checkedToday == true) tr("Done today") else tr("Pre-trip inspection"),
                Modifier.weight(1f), highlight = h?.checkedToday == true) { onAction(HomeAction.VEHICLE_CHECK) }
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
                // The date uses the Africa/Johannesburg zone and English names whatever the device
                // settings are, so the day matches the one the deliveries belong to. The pattern
                // gives an abbreviated weekday, the day, an abbreviated month and a four-digit
                // year.
                Text(
                    LocalDate.now(ZoneId.of("Africa/Johannesburg"))
                        .format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)),
                    color = Color(0xFFC9D3E1), fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(10.dp))

            // stops is empty when home is null, but the null branch is checked first, so the "no
            // deliveries" text appears only after a load that returned no stops.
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
                    // The first stop always gets false. A later stop gets true when the stop
                    // before it is DONE or IN_PROGRESS.
                    val prevDone = index > 0 && (stops[index - 1].state == "DONE" || stops[index - 1].state == "IN_PROGRESS")
                    // Tapping a stop opens navigation to that stop only. onNext switches to the
                    // deliveries screen without navigating.
                    StopRow(stop, isFirst, isLast, prevDone,
                        onClick = { navigateTo(context, stop.lat, stop.lng, stop.address) },
                        onNext = { onAction(HomeAction.DELIVERIES) })
                }
            }

            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    // If there's a next stop, navigate to it directly; otherwise go to Find Loads.
                    val next = h?.next
                    if (next != null) {
                        // Navigation opens first, and the app then moves to the deliveries screen,
                        // so returning from the navigation app lands there.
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
                // This uses the same h?.next test as onClick, so the label always matches what the
                // tap will do.
                FitText(if (h?.next != null) tr("Start Next Delivery") else tr("Find Loads"),
                    baseSize = 19.sp, color = Color.White, weight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── Quick actions ───────────────────────────────────────────────────
        // Five evenly-spaced tiles; "Emergency" is the highlighted one.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SmallTile(tr("Emergency"), tr("Get immediate\nassistance"), Modifier.weight(1f), urgent = true) {
                // When CALL_PHONE is already granted, the system prompt is skipped and the confirm
                // dialog opens directly.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    showSosConfirm = true
                } else {
                    // The launcher callback opens the confirm dialog after the prompt, whatever
                    // the answer.
                    callPermLauncher.launch(Manifest.permission.CALL_PHONE)
                }
            }
            SmallTile(tr("Call\nControl"), tr("24/7 Support"), Modifier.weight(1f), Icons.Filled.Phone) { dial(context, "+27000000000") }
            SmallTile(tr("Fuel &\nExpenses"), tr("Log fuel, tolls,\nreceipts"), Modifier.weight(1f), Icons.Filled.LocalGasStation) { onAction(HomeAction.EXPENSES) }
            SmallTile(tr("Maintenance"), tr("Report issues"), Modifier.weight(1f), Icons.Filled.Build) { onAction(HomeAction.MAINTENANCE) }
            SmallTile(tr("Earnings"), tr("View income\nand trips"), Modifier.weight(1f), Icons.Filled.BarChart) { onAction(HomeAction.EARNINGS) }
        }

        Spacer(Modifier.height(14.dp))
        VehicleCard(h) { onAction(HomeAction.VEHICLE_CHECK) }
        Spacer(Modifier.height(20.dp))
    }

    // The dialog needs loaded data, and it reads the h snapshot from this composition, so a
    // background reload updates its text on the next recomposition.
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
                        // Each reason is translated on its own; an empty list leaves only the
                        // heading and the upload hint.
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
        AlertDialog(
            onDismissRequest = { showSosConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showSosConfirm = false
                    scope.launch {
                        // Any exception from the call counts as a failed send and shows the
                        // failure toast, the same as a false result.
                        val ok = try {
                            app.sos()
                        } catch (_: Throwable) {
                            false
                        }
                        // These messages come from string resources rather than tr, so the result
                        // toast follows the app's resource localisation.
                        android.widget.Toast.makeText(
                            context,
                            if (ok) context.getString(R.string.home_sos_sent_ok)
                            else context.getString(R.string.home_sos_sent_fail),
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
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
