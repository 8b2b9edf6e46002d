/*
 * Renders the driver's profile tab as one scrolling column. It shows an identity card built from a
 * HaulHome that is loaded once from HaulAppService, then menu rows that either pass a route key to
 * onOpen or act in place, then a logout button and the app version. Two boolean states,
 * pickingLang and confirmLogout, decide whether a language picker or a logout confirmation is
 * drawn after the column, so each dialog overlays it. Logout stops TripLocationService before
 * calling onLoggedOut. MenuRow is the shared layout behind every menu entry.
 */
package za.co.raltevex.urbanflowhauling.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.raltevex.urbanflowhauling.config.ApiConfig
import za.co.raltevex.urbanflowhauling.i18n.Lang
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulHome
import za.co.raltevex.urbanflowhauling.service.TripLocationService
import za.co.raltevex.urbanflowhauling.ui.UF
import za.co.raltevex.urbanflowhauling.widgets.dial
import za.co.raltevex.urbanflowhauling.widgets.errText

@Composable
fun ProfileTab(app: HaulAppService, onOpen: (String) -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the load finishes, so every read of h below goes through safe calls and the
    // card shows placeholders in the meantime.
    val home = remember { mutableStateOf<HaulHome?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmLogout = remember { mutableStateOf(false) }
    val pickingLang = remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when the tab enters composition and not on each
    // recomposition. A failure leaves home null and stores the errText message, which is shown
    // under the card.
    LaunchedEffect(Unit) {
        try { home.value = app.home() } catch (e: Exception) { error.value = errText(e) }
    }
    // Computed once and remembered. A null versionName or a failed lookup both give an empty
    // string, and the footer then shows only the app name.
    val versionName = remember {
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }
        catch (e: Exception) { "" }
    }

    val h = home.value
    Column(Modifier.fillMaxSize().background(UF.bg).verticalScroll(rememberScrollState())) {
        TabHeader(tr("Profile"))

        // Identity card
        Row(Modifier.fillMaxWidth().background(Color.White).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(UF.greenSoft),
                contentAlignment = Alignment.Center) {
                // The avatar letter is the first character of the name, uppercased. For example,
                // "thabo" gives "T". Before the load finishes, or when the name is null, it shows
                // "D".
                Text((h?.name ?: "D").take(1).uppercase(),
                    color = UF.green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(h?.name ?: "…", color = UF.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                h?.phone?.let { Text(it, color = UF.muted) }
                // Maps the account mode to a subtitle, with tr filling {0} from fleet or company.
                // A null or unrecognised mode gives null, and no subtitle line is drawn.
                val mode = when (h?.mode) {
                    "FLEET" -> tr("Drives for {0}", h?.fleet)
                    "COMPANY" -> tr("Owner-driver · {0}", h?.company)
                    "DIRECT" -> tr("Independent driver")
                    else -> null
                }
                mode?.let {
                    Text(it, color = UF.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        error.value?.let {
            Text(it, color = UF.red, modifier = Modifier.padding(16.dp))
        }
        // Drawn only when the home data carries a vehicle, joining make, model and registration.
        h?.vehicle?.let {
            Text("${it.make} ${it.model} · ${it.registration}",
                color = UF.muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
        }
        Spacer(Modifier.height(6.dp))

        // Each route key is handed to onOpen unchanged, so the caller decides which screen it
        // opens.
        MenuRow(Icons.Filled.BarChart, tr("Earnings"), tr("Income from delivered loads")) { onOpen("earnings") }
        MenuRow(Icons.Filled.LocalShipping, tr("Vehicle checks"), tr("Pre-trip inspection and history")) { onOpen("vehicle_check") }
        MenuRow(Icons.Filled.PinDrop, tr("Service areas"), tr("Towns you work in, load alerts")) { onOpen("areas") }
        MenuRow(Icons.Filled.LocalGasStation, tr("Fuel & expenses"), tr("Fuel, tolls, parking, receipts")) { onOpen("expenses") }
        MenuRow(Icons.Filled.Build, tr("Maintenance"), tr("Report a fault, see progress")) { onOpen("maintenance") }
        // Unlike the other rows, this one dials directly through dial instead of going through
        // onOpen. Its subtitle is the control number itself.
        MenuRow(Icons.Filled.Phone, tr("Call control"), ApiConfig.CONTROL_PHONE) { dial(context, ApiConfig.CONTROL_PHONE) }
        // Assumes Lang.code matches an entry in Lang.OPTIONS, because first throws
        // NoSuchElementException when no entry matches. The subtitle shows the matching label.
        MenuRow(Icons.Filled.Translate, tr("Language"),
            Lang.OPTIONS.first { it.first == Lang.code }.second) { pickingLang.value = true }

        Spacer(Modifier.height(10.dp))
        Text(tr("Documents, licences and your photo are managed in the UrbanFlow Drive app."),
            color = UF.muted, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp))

        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = { confirmLogout.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        ) { Text(tr("Log out")) }
        Text("UrbanFlow Hauling $versionName", color = UF.muted, fontSize = 12.sp,
            modifier = Modifier.padding(20.dp))
    }

    // Placed after the Column rather than inside it, so the dialog is drawn above the whole tab
    // while pickingLang is true.
    if (pickingLang.value) {
        AlertDialog(
            onDismissRequest = { pickingLang.value = false },
            confirmButton = { TextButton(onClick = { pickingLang.value = false }) { Text(tr("Close")) } },
            title = { Text(tr("Language")) },
            text = {
                Column {
                    Lang.OPTIONS.forEach { (code, label) ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // Tapping the row and tapping its radio button do the same thing:
                            // apply the language through Lang.set, then close the picker. The
                            // selected state is read from Lang.code on each recomposition.
                            Lang.set(context, code); pickingLang.value = false
                        }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = Lang.code == code,
                                onClick = { Lang.set(context, code); pickingLang.value = false })
                            Spacer(Modifier.width(8.dp)); Text(label, fontSize = 17.sp)
                        }
                    }
                }
            }
        )
    }

    // The confirm action first clears the flag, then stops trip location tracking, and only then
    // calls onLoggedOut. Cancelling or dismissing just clears the flag.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout.value = false
                    TripLocationService.stop(context)
                    onLoggedOut()
                }) { Text(tr("Log out")) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text(tr("Cancel")) } },
            title = { Text(tr("Log out?")) },
        )
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // The whole row is clickable. Padding is applied after clickable, so the touch area includes
    // the padding.
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = UF.navy)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take all the remaining width, which pushes the chevron
        // to the right edge however long the text is.
        Column(Modifier.weight(1f)) {
            Text(title, color = UF.text, fontWeight = FontWeight.SemiBold)
            Text(sub, color = UF.muted, fontSize = 13.sp)
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = UF.muted)
    }
    // This sits outside the white Row, so a 1dp strip of the parent's UF.bg background shows
    // between rows as a divider.
    Spacer(Modifier.height(1.dp))
}
