package za.co.raltevex.urbanflowhauling.screens

import android.content.Context
import android.widget.Toast
import za.co.raltevex.urbanflowhauling.config.ApiConfig
import za.co.raltevex.urbanflowhauling.i18n.tr
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.widgets.dial
import za.co.raltevex.urbanflowhauling.widgets.errText

/**
 * The one panic action. Sends the alert with the driver's last known GPS position.
 * Calls Control automatically if the position can't be read or the alert can't be sent.
 */
suspend fun sendPanic(context: Context, app: HaulAppService) {
    val last = lastLocation(context)
    // With no position there is nothing to alert with, so the driver is put through to control by
    // phone instead.
    if (last == null) {
        Toast.makeText(context, tr("Turn on location, then try again. Calling control now."), Toast.LENGTH_LONG).show()
        dial(context, ApiConfig.CONTROL_PHONE)
        return
    }
    try {
        app.panic(last.latitude, last.longitude)
        Toast.makeText(context, tr("Alert sent. Control is on it."), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, tr("Could not send ({0}). Calling control.", errText(e)), Toast.LENGTH_LONG).show()
        dial(context, ApiConfig.CONTROL_PHONE)
    }
}
