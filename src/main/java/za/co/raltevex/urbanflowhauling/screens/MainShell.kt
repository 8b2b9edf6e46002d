/*
 * Hosts the driver's main screen: a five-slot bottom navigation bar above a content box that shows
 * one of five views, picked by an integer tab index. On first show it asks for notification
 * permission on Android 13 and later. Each time refreshKey changes, it starts the trip location
 * reporter, but only if location permission is granted and some job is IN_TRANSIT. The home view
 * either sends its shortcut actions to another tab or passes them out through onOpen as route
 * strings. Home also reports the unread count for the messages badge, and the messages view clears
 * it.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.FitText

/**
 * tab and unread use rememberSaveable, so they survive configuration changes such as rotation.
 * refreshKey goes to HomeScreen and also keys the reporter effect, so when the caller bumps it,
 * both run again.
 */
@Composable
fun MainShell(haul: HaulService, app: HaulAppService, refreshKey: Int, onOpen: (String) -> Unit, onLoggedOut: () -> Unit) {
    // Values 0 to 4 match the positions in defs and the branches of the when below. Reordering
    // defs means changing the when branches and the HomeAction targets to match.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // HomeScreen sets it through onUnread, and the MessagesTab callback resets it to 0.
    var unread by rememberSaveable { mutableIntStateOf(0) }   // live chat → messages badge

    // System back jumps to Home unless already on it — else the OS closes the app.
    BackHandler(enabled = tab != 0) { tab = 0 }

    // Read during composition so the effects below can use it for permission checks and for
    // starting the service.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Notification permission (Android 13+): asked once when the shell first shows.
    val notifyPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result not used */ }
    // Keyed on Unit, so it runs when MainShell enters composition, not on each recomposition.
    // Below TIRAMISU the check is skipped entirely.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The result callback is empty, so a refusal changes nothing here. The check simply
            // runs again the next time the shell enters composition.
            notifyPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Keep the trip-location reporter alive: whenever refreshKey changes and the
    // driver already has a job In Transit, start it.
    androidx.compose.runtime.LaunchedEffect(refreshKey) {
        // Any exception from the permission check, jobs() or start is swallowed. The reporter then
        // stays unstarted until refreshKey changes again.
        try {
            // Do NOT start the reporter without location permission.
            if (!za.co.raltevex.urbanflowhauling.service.TripLocationService.hasLocationPermission(ctx)) return@LaunchedEffect
            // Matches the exact string IN_TRANSIT. For example, a job whose status is "in_transit"
            // would not count.
            val inTransit = haul.jobs().any { it.status == "IN_TRANSIT" }
            // This effect only ever starts the reporter. Nothing in this composable stops it.
            if (inTransit) za.co.raltevex.urbanflowhauling.service.TripLocationService.start(ctx)
        } catch (_: Exception) { /* best-effort */ }
    }

    // Transparent indicator so there is no pill at all; green text+icon alone
    // mark the active slot. Pass `colors` on EVERY item.
    val navColors = androidx.compose.material3.NavigationBarItemDefaults.colors(
        selectedIconColor = UF.green,
        selectedTextColor = UF.green,
        indicatorColor = Color.Transparent,
        unselectedIconColor = UF.navOff,
        unselectedTextColor = UF.navOff,
    )
    // on is the filled icon shown for the selected slot, and off is the outlined icon for the
    // others.
    data class TabDef(val label: String, val on: ImageVector, val off: ImageVector)
    val defs = listOf(
        TabDef(tr("Home"), Icons.Filled.Home, Icons.Outlined.Home),
        TabDef(tr("Loads"), Icons.Filled.Inventory2, Icons.Outlined.Inventory2),
        TabDef(tr("Deliveries"), Icons.Filled.LocalShipping, Icons.Outlined.LocalShipping),
        TabDef(tr("Messages"), Icons.AutoMirrored.Filled.Chat, Icons.AutoMirrored.Outlined.Chat),
        TabDef(tr("Profile"), Icons.Filled.Person, Icons.Outlined.Person),
    )
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // The loop index i is both the value written to tab on click and the slot checked
                // for the badge. Only slot 3 shows the badge, and only when unread is above 0. For
                // example, 5 shows "5", 12 shows "9+", and 0 shows no badge.
                defs.forEachIndexed { i, d ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = {
                            if (i == 3 && unread > 0) BadgedBox(badge = {
                                Badge(containerColor = UF.red) { Text(if (unread > 9) "9+" else "$unread") }
                            }) { Icon(if (tab == i) d.on else d.off, contentDescription = null) }
                            else Icon(if (tab == i) d.on else d.off, contentDescription = null)
                        },
                        // Shrink-to-fit up to 11sp so long labels fit the equal-weight slot.
                        label = { FitText(text = d.label, size = 11.sp, color = Color.Unspecified) },
                        colors = navColors,
                    )
                }
            }
        },
        containerColor = Color.White
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Only the selected branch is in composition. Switching tabs drops the previous view
            // along with any state it holds through remember.
            when (tab) {
                0 -> HomeScreen(
                    app = app,
                    refreshKey = refreshKey,
                    onAction = { a -> when (a) {
                        // These targets rely on the defs order: Loads 1, Deliveries 2, Messages 3,
                        // Profile 4.
                        HomeAction.LOADS -> tab = 1
                        HomeAction.DELIVERIES -> tab = 2
                        HomeAction.MESSAGES -> tab = 3
                        HomeAction.MENU -> tab = 4
                        // From here down, the actions leave tab unchanged and hand a route string
                        // to the caller.
                        HomeAction.VEHICLE_CHECK -> onOpen("vehicle_check")
                        HomeAction.AREAS -> onOpen("areas")
                        HomeAction.EXPENSES -> onOpen("expenses")
                        HomeAction.MAINTENANCE -> onOpen("maintenance")
                        HomeAction.EARNINGS -> onOpen("earnings")
                    } },
                    onUnread = { n -> unread = n },
                )
                1 -> LoadsTab(haul)
                2 -> DeliveriesTab(haul)
                3 -> MessagesTab(app) { unread = 0 }   // open chat → clear the badge
                // ProfileTab receives the caller's onOpen and onLoggedOut unchanged.
                4 -> ProfileTab(app, onOpen = onOpen, onLoggedOut = onLoggedOut)
            }
        }
    }
}
