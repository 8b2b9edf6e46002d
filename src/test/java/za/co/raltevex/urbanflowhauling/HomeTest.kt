package za.co.raltevex.urbanflowhauling

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.raltevex.urbanflowhauling.config.ApiConfig

/** Home, online/offline, SOS, calls and navigation, messages. */
class HomeTest : AppTest() {
    private val app get() = context as Application
    private fun started(): Intent = lastStarted()!!

    private fun home() { signIn(); launch(); waitFor("You are cleared for Hauling") }

    @Test fun homeShowsClearanceStopsVehicleAndBadgeAndKeepsDataWhenAReloadFails() {
        home()
        waitFor("All documents up to date")
        click("You are cleared for Hauling")
        waitFor("Your licence, vetting and vehicle documents are all valid for hauling.")
        click("Got it")
        for (text in listOf("Navigate", "Upcoming", "Awaiting pay", "Edenvale", "Toyota Quantum", "GP 123-456 · up to 1000 kg", "Insured"))
            waitFor(text)
        assertTrue(exactCount("1") > 0)  // the unread badge

        backend.account(DRIVER).put("cleared", JSONObject().put("ok", false).put("title", "Not cleared for Hauling yet")
            .put("detail", "Some documents need attention").put("reasons", JSONArray().put("Background check not verified yet")))
        click("Offline"); clickInPopup("Offline")  // a toggle reloads Home
        click("Not cleared for Hauling yet")
        waitFor("To be cleared for hauling, sort out:"); waitFor("• Background check not verified yet")
        click("Got it")

        backend.stop()
        compose.mainClock.advanceTimeBy(20_000)  // the next poll
        waitFor("Failed to connect")
        waitFor("Not cleared for Hauling yet")
    }

    @Test fun tilesLeadWhereTheySay() {
        home()
        val tiles = listOf("Find Loads" to "New delivery opportunities", "My Deliveries" to "Loads assigned to you",
            "Vehicle Check" to "Check each item before you drive", "Service Areas" to "Add the towns you work in",
            "Fuel &\nExpenses" to "Add an expense", "Maintenance" to "What part?", "Earnings" to "Your payslip")
        for ((tile, shows) in tiles) {
            click(tile); waitFor(shows)
            androidx.test.espresso.Espresso.pressBack()
            waitFor("Today's Deliveries")
        }
        click("Start Next Delivery")
        waitFor("Loads assigned to you")
        assertTrue(started().data.toString().startsWith("geo:-26.141,28.152"))
    }

    @Test fun onlinePillSetsTheStatusOnTheBackEnd() {
        home()
        click("Offline"); clickInPopup("Online")
        compose.waitUntil(8_000) { backend.account(DRIVER).optBoolean("online") }
        gone("Offline")
        click("Online"); clickInPopup("Offline")
        compose.waitUntil(8_000) { !backend.account(DRIVER).optBoolean("online") }
    }

    @Test fun sosAsksForCallPermissionThenSendsTheLastLocation() {
        home()
        click("Emergency")
        val ask = shadowOf(activity()).lastRequestedPermission
        assertTrue(ask.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION)
        activity().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        waitFor("Send SOS?"); click("Cancel")
        gone("Send SOS?")

        // No location yet: the driver is put through to control.
        click("Emergency"); clickExact("Send")
        compose.waitUntil(8_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Turn on location") == true }
        assertEquals("tel:+27215550100", started().data.toString())

        val lm = context.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -26.2; longitude = 28.1; time = System.currentTimeMillis() })
        click("Emergency"); clickExact("Send")
        compose.waitUntil(8_000) { backend.panics.isNotEmpty() }
        assertEquals(-26.2, backend.panics[0].getDouble("latitude"), 1e-9)
        compose.waitUntil(8_000) { ShadowToast.getTextOfLatestToast() == "Alert sent. Control is on it." }
    }

    @Test fun callControlDialsAndStopsOpenMapsOrSayNoMapsApp() {
        home()
        click("Call\nControl")
        assertEquals("tel:${ApiConfig.CONTROL_PHONE}", started().data.toString())
        click("Edenvale")
        assertTrue(started().data.toString().startsWith("geo:-26.141,28.152"))
        shadowOf(app).checkActivities(true)
        click("Edenvale")
        compose.waitUntil(8_000) { ShadowToast.getTextOfLatestToast() == "No maps app found" }
    }

    @Test fun messagesListSendAndClearTheBadge() {
        home()
        click("Messages")
        waitFor("New loads are waiting in Germiston.")
        compose.waitUntil(8_000) { exactCount("1") == 0 }
        compose.onNode(hasSetTextAction()).performTextInput("On my way to Edenvale")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(8_000) { fieldText().isEmpty() }
        waitFor("On my way to Edenvale")

        backend.stop()
        compose.onNode(hasSetTextAction()).performTextInput("Lost the signal")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("Something went wrong. Try again.")
        assertEquals("Lost the signal", fieldText())
    }
}
