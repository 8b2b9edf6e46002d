/*
 * Drives the secondary screens opened from home tiles, and checks each one against what the
 * backend stored on the driver's account. open signs in, launches and taps a tile, so every test
 * starts from home. Native graphics mode applies to all tests here, so Android graphics calls run
 * for real, including the photo steps.
 */
package za.co.raltevex.urbanflowhauling

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Vehicle check, service areas, fuel and expenses, maintenance, earnings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubScreensTest : AppTest() {
    /**
     * A getter, so each use reads the account again and sees changes the app made during the test.
     */
    private val me get() = backend.account(DRIVER)
    private fun open(tile: String, shows: String) { signIn(); launch(); click(tile); waitFor(shows) }
    /**
     * Matches only clickable nodes, so a plain label with the same text is not picked.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test fun vehicleCheckNeedsEveryItemAndRecordsProblems() {
        open("Vehicle Check", "Check each item before you drive")
        val ok = compose.onAllNodesWithText("OK")
        // Item 0 is first marked as a problem with a note, then set to OK below. The stored item 0
        // must have no note.
        compose.onAllNodesWithText("Problem")[0].performClick()
        type("What's wrong?", "Flat")  // typed, then the item is OK after all: the note is not sent
        // OK buttons are indexed in item order. Answering 0 to 6 leaves the eighth item open,
        // which keeps Submit disabled.
        for (i in 0 until 7) ok[i].performClick()
        button("Submit check").assertIsNotEnabled()
        compose.onAllNodesWithText("Problem")[7].performClick()
        type("What's wrong?", "Triangle missing")
        type("Odometer / km (optional)", "123456")
        type("Comment (optional)", "Tyres fine")
        button("Submit check").performClick()
        waitFor("Check saved. Control has been told about 1 problem(s).")
        waitFor("Recent checks"); waitFor("1 problem(s)")
        // After a successful save, the Submit button is disabled again.
        button("Submit check").assertIsNotEnabled()
        val check = me.getJSONArray("vehicleChecks").getJSONObject(0)
        assertEquals(123456, check.getInt("odometerKm"))
        assertEquals("Tyres fine", check.getString("notes"))
        assertTrue(!check.getJSONArray("items").getJSONObject(0).has("note"))
        val safety = check.getJSONArray("items").getJSONObject(7)
        // The eighth item has key "docs" and carries the problem note.
        assertEquals(listOf("docs", false, "Triangle missing"), listOf(safety.getString("key"), safety.getBoolean("ok"), safety.getString("note")))
        pressBack()
        waitFor("Done today")
    }

    @Test fun serviceAreasAddRemoveAndHotspots() {
        open("Service Areas", "My areas")
        waitFor("Germiston · 2"); waitFor("Boksburg · 1")
        // Add stays disabled while the field is empty.
        button("Add").assertIsNotEnabled()
        type("Town or suburb", "Benoni")
        button("Add").performClick()
        compose.waitUntil(8_000) { fieldText().isEmpty() }
        waitFor("Benoni")
        // Tapping a hotspot adds that area to My areas, where it must then be listed exactly once.
        click("Boksburg · 1")
        compose.waitUntil(8_000) { exactCount("Boksburg") == 1 }  // listed under My areas
        // The first Remove belongs to the first listed area. Removing it leaves Benoni and then
        // Boksburg, in stored order.
        compose.onAllNodes(hasText("Remove") and hasClickAction())[0].performClick()
        compose.waitUntil(8_000) { me.getJSONArray("areas").length() == 2 }
        assertEquals(listOf("Benoni", "Boksburg"), (0 until 2).map { me.getJSONArray("areas").getJSONObject(it).getString("area") })
    }

    @Test fun expensesNeedAnAmountAndKeepTheReceipt() {
        open("Fuel &\nExpenses", "Add an expense")
        waitFor("This month"); waitFor("Owed to you"); waitFor("N3 Heidelberg")
        // Save needs an amount, and an amount of 0 does not count.
        button("Save expense").assertIsNotEnabled()
        type("Amount (R)", "0")
        button("Save expense").assertIsNotEnabled()
        type("Amount (R)", "450")
        type("Litres", "20.5")
        type("Odometer (km)", "12345")
        // Camera permission is granted before the tap, so attaching goes straight to the camera.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        click("Attach receipt photo")
        answerCamera()
        waitFor("Receipt attached")
        button("Save expense").performClick()
        waitFor("Saved.")
        waitFor("Fuel · 20.5 L"); waitFor("receipt ✓")
        // Index 1 is the new row, after the one seeded expense at 0.
        val row = me.getJSONArray("expenses").getJSONObject(1)
        assertEquals(listOf(450.0, 20.5, 12345), listOf(row.getDouble("amount"), row.getDouble("litres"), row.getInt("odometerKm")))
        // receiptRef must name a stored, non-empty upload.
        assertTrue(backend.uploads.getValue(row.getString("receiptRef")).isNotEmpty())
    }

    @Test fun maintenanceReportsWithAndWithoutPhoto() {
        open("Maintenance", "What part?")
        waitFor("Office: Booked in at the depot on Friday."); waitFor("Lights  ·  Being attended to")
        // Brakes at HIGH severity shows a warning not to drive.
        click("Brakes"); click("HIGH")
        waitFor("Don't drive the vehicle.")
        type("Describe the problem", "Soft")
        // With only "Soft" the Report button stays disabled.
        button("Report fault").assertIsNotEnabled()
        // type appends here, so the description becomes "Soft pedal", as the stored report
        // confirms.
        type("Describe the problem", " pedal")
        button("Report fault").performClick()
        waitFor("Brakes  ·  Open")
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        type("Describe the problem", "Door will not lock")
        click("Attach a photo")
        answerCamera()
        waitFor("Replace photo")
        button("Report fault").performClick()
        // Three reports: one seeded, then the brakes report at index 1 and the photo report at
        // index 2.
        compose.waitUntil(8_000) { me.getJSONArray("maintenance").length() == 3 }
        val reports = me.getJSONArray("maintenance")
        assertEquals(listOf("Brakes", "HIGH", "Soft pedal"), reports.getJSONObject(1).run { listOf(getString("category"), getString("severity"), getString("description")) })
        assertTrue(backend.uploads.getValue(reports.getJSONObject(2).getString("photoRef")).isNotEmpty())
    }

    @Test fun earningsShowPayslipCompanyViewEmptyAndError() {
        // Marks the seeded delivered load as delivered now, so it counts in today's, this week's
        // and this month's totals.
        backend.loads.first { it.optString("status") == "DELIVERED" }.put("deliveredAt", java.time.Instant.now().toString())
        open("Earnings", "Your payslip")
        for (text in listOf("R1 600.00", "− R192.00", "Today", "This week", "This month", "100%", "30 bags of feed",
            "Germiston → Vereeniging", "1 load(s) delivered")) waitFor(text)
        // R1 600.00 less R192.00 leaves R1 408.00. That amount shows both as the earnings total
        // and as the row's pay.
        assertTrue(count("R1 408.00") >= 2)  // your earnings and the row's pay

        // Company mode and no delivered loads must show the company wording and the empty state.
        pressBack(); waitFor("Today's Deliveries"); me.put("mode", "COMPANY").put("company", "Mokoena Logistics")
        backend.loads.removeAll { it.optString("status") == "DELIVERED" }
        click("Earnings"); waitFor("Paid to your company"); waitFor("No delivered loads yet.")

        // Stopping the backend makes the next earnings fetch fail, which must show the error text.
        pressBack(); waitFor("Today's Deliveries"); backend.stop()
        click("Earnings"); waitFor("Something went wrong. Try again.")
    }
}
