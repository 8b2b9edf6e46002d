package za.co.raltevex.urbanflowhauling

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import za.co.raltevex.urbanflowhauling.service.TripLocationService

/** Deliveries, start trip, location sharing, deliver, photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeliveriesTest : AppTest() {
    private val app get() = context as Application
    private fun job(id: String) = backend.loads.first { it.getString("id") == id }
    private fun deliveries() { signIn(); launch(); clickExact("Deliveries"); waitFor("Loads assigned to you") }
    private fun confirm() = compose.onNode(hasText("Confirm delivery") and hasClickAction())

    @Test fun deliveriesShowStatusFactsEarningsAndShortcuts() {
        deliveries()
        for (text in listOf("Ready to collect", "Waiting for payment", "Delivered to Piet van Wyk", "UF-J1",
            "Food & beverages (dry) · 650 kg · 24.5 km · Panel van", "You earn R968.00", "Don't collect yet.")) waitFor(text)
        click("Directions to pickup")
        assertEquals("geo:0,0?q=2%20Van%20Riebeeck%20Ave%2C%20Edenvale%2C%201610", lastStarted()!!.data.toString())
        click("Call customer")
        assertEquals("tel:+27829876543", lastStarted()!!.data.toString())

        backend.loads.removeAll { it.has("assignedTo") }
        compose.mainClock.advanceTimeBy(20_000)
        waitFor("No loads assigned to you right now. Take one under Loads.")
    }

    @Test fun startTripConfirmsStartsTheJobAndTracking() {
        deliveries()
        click("Start job (share your location)")
        waitFor("Goods collected?"); click("Yes, start trip")
        compose.waitUntil(8_000) { job("j1").getString("status") == "IN_TRANSIT" }
        compose.waitUntil(8_000) { shadowOf(activity()).lastRequestedPermission != null }
        val ask = shadowOf(activity()).lastRequestedPermission
        assertTrue(ask.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        assertEquals(TripLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        waitFor("Directions to drop-off")
    }

    @Test fun tripServiceRunsInTheForegroundAndPostsEachFix() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TripLocationService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Load on the road", shadowOf(notification).contentTitle)
        val lm = context.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -26.14; longitude = 28.15 })
        val until = System.currentTimeMillis() + 8_000
        while (backend.locations.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(-26.14, backend.locations.single().getDouble("latitude"), 1e-9)
        controller.destroy()
    }

    @Test fun deliverNeedsNameAndSignatureThenRecordsThemAndStopsTracking() {
        job("j1").put("status", "IN_TRANSIT")
        deliveries()
        click("Mark delivered")
        waitFor("Sign with your finger")
        confirm().assertIsNotEnabled()
        type("Receiver name", "Piet")
        confirm().assertIsNotEnabled()
        compose.onNodeWithText("Sign with your finger").performTouchInput { swipe(centerLeft, centerRight, 200) }
        confirm().assertIsEnabled()
        confirm().performClick()
        compose.waitUntil(8_000) { job("j1").getString("status") == "DELIVERED" }
        val delivered = job("j1").getJSONObject("delivered")
        assertEquals("Piet", delivered.getString("recipientName"))
        assertTrue(backend.uploads.getValue(delivered.getString("signatureRef")).take(4) == listOf<Byte>(-119, 80, 78, 71))
        assertTrue(delivered.isNull("photoRef"))
        waitFor("Delivered to Piet")
        var stopped: android.content.Intent? = null
        compose.waitUntil(8_000) { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertEquals(TripLocationService::class.java.name, stopped!!.component!!.className)
    }

    @Test fun photoComesFromTheCameraThroughTheFileProvider() {
        job("j1").put("status", "IN_TRANSIT")
        deliveries()
        click("Mark delivered")
        click("Take photo")
        val ask = shadowOf(activity()).lastRequestedPermission
        activity().onRequestPermissionsResult(ask.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        compose.waitUntil(8_000) { ShadowToast.getTextOfLatestToast() == "Camera permission is needed for the photo." }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Take photo")
        val camera = shadowOf(activity()).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals("content", camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        answerCamera()
        waitFor("Retake photo")
        type("Receiver name", "Piet")
        confirm().performClick()
        compose.waitUntil(8_000) { job("j1").getString("status") == "DELIVERED" }
        val photo = backend.uploads.getValue(job("j1").getJSONObject("delivered").getString("photoRef"))
        assertEquals(listOf<Byte>(-1, -40), photo.take(2))  // a JPEG
    }
}
