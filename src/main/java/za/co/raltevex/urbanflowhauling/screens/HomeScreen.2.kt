package za.co.raltevex.urbanflowhauling.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulHome
import za.co.raltevex.urbanflowhauling.service.HomeStop
import za.co.raltevex.urbanflowhauling.widgets.errText
import za.co.raltevex.urbanflowhauling.widgets.navigateTo

private suspend fun HomeHomeReload(
    service: HaulAppService,
    refreshMessages: (Int) -> Unit,
    home: MutableState<HaulHome?>,
    error: MutableState<String?>,
) {
    try {
        val fresh = service.home()
        home.value = fresh
        // Cleared only after a successful fetch; on failure the previous home stays shown beside
        // the error.
        error.value = null
        refreshMessages(fresh.unreadMessages)
    } catch (e: Exception) {
        error.value = errText(e)
    }
}

private fun HomeHomeSetOnline(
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
            // Reload failures are caught inside HomeHomeReload and go to error, so the toast below
            // only reports a failed setOnline.
            HomeHomeReload(service, refreshMessages, home, error)
        } catch (e: Exception) {
            Toast.makeText(context, errText(e), Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success and failure alike, so the toggle never stays stuck busy.
            togglingOnline.value = false
        }
    }
}

private fun HomeHomeSetLocationGranted(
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

private fun HomeHomeNavigateToStop(
    context: Context,
    stop: HomeStop,
) {
    navigateTo(context, stop.lat, stop.lng, stop.address)
}

private fun HomeHomeRequestLocationPermission(
    context: Context,
    locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    locationGranted: MutableState<Boolean>,
) {
    // Already granted skips the system dialog.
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
private fun lastLocation(context: Context): Location? {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull {
            try {
                // A provider that throws is dropped alone, so one failing provider doesn't lose
                // fixes from the others.
                manager.getLastKnownLocation(it)
            } catch (e: Exception) {
                null
            }
        }
    // Picks the most recent fix by time; null when every provider returned nothing or threw.
    return candidates.maxByOrNull { it.time }
}
