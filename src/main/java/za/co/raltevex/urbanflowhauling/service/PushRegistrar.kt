/*
 * Registers this device for load-update push messages. It creates a high-importance notification
 * channel on the CHANNEL id, fetches the FCM token and posts it with the PLATFORM tag to the back
 * end, and deletes the token in forget. register fetches the token and hands it to send, and send
 * can also be called directly with a token already in hand.
 */
package za.co.raltevex.urbanflowhauling.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.i18n.tr

/**
 * Push wiring: sets up the notification channel, registers the FCM
 * token with the back end, and deletes the token on [forget].
 */
object PushRegistrar {

    const val CHANNEL = "haul_updates"
    private const val PLATFORM = "android-hauling"

    fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every start.
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Load updates"),
                NotificationManager.IMPORTANCE_HIGH)
        )
    }

    suspend fun register(api: ApiClient) {
        // If the token fetch fails, the method returns without posting anything.
        val token = try { FirebaseMessaging.getInstance().token.await() }
                    catch (e: Exception) { return }
        send(api, token)
    }

    suspend fun send(api: ApiClient, token: String) {
        try {
            api.post("/push-devices/register",
                JSONObject().put("fcmToken", token).put("platform", PLATFORM))
        } catch (_: Exception) {
            // registration failures are ignored
        }
    }

    fun forget() {
        // The deletion Task is not awaited, so forget returns before the token is removed.
        try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Exception) {}
    }
}
