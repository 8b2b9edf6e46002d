package za.co.raltevex.urbanflowhauling.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import za.co.raltevex.urbanflowhauling.R
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.TokenStorage
import za.co.raltevex.urbanflowhauling.i18n.tr

/**
 * Shares the driver's location with the customer while a load is on the road: a foreground
 * service with an ongoing notification that posts each location fix to the back end.
 */
class TripLocationService : Service(), LocationListener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var haul: HaulService

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        haul = HaulService(ApiClient(TokenStorage(applicationContext)))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, PushRegistrar.CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(tr("Load on the road"))
            .setContentText(tr("Sharing your location with the customer until delivery."))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIFICATION_ID, notification)
        try {
            // Fine location uses GPS; coarse only, the network provider.
            val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
                if (fine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER,
                15_000L, 20f, this, mainLooper)
        } catch (_: Exception) {
            // No permission or no such provider: the notification stays, nothing is shared.
        }
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        scope.launch {
            // A fix that fails to post is dropped; the next one goes out on its own.
            try { haul.sendLocation(location.latitude, location.longitude) } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 4101

        fun hasLocationPermission(ctx: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TripLocationService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TripLocationService::class.java))
        }
    }
}
