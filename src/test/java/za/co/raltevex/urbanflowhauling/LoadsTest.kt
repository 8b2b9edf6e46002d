/*
 * Drives the loads board through the app's UI and then checks both the screen and what the backend
 * recorded. Every test starts with loads(), so the backend's seeded loads decide each expected
 * text, price and button index. Some steps change backend state behind the app's back and rely on
 * the screen refreshing by itself, with no user action.
 */
package za.co.raltevex.urbanflowhauling

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The board, instant book, offer and retract. Height only: a set width freezes the offer dialog's text fields. */
@Config(qualifiers = "h2000dp")
class LoadsTest : AppTest() {
    /**
     * Signing in comes before launch so the app opens past sign-in. Waiting for the board's
     * heading means later checks run against a screen that has already shown the board.
     */
    private fun loads() { signIn(); launch(); click("Loads"); waitFor("New delivery opportunities") }
    /**
     * Reads the offers stored on the backend for that load, so assertions see what the app
     * actually sent. first throws NoSuchElementException if no load has that id.
     */
    private fun offers(id: String) = backend.loads.first { it.getString("id") == id }.getJSONArray("offers")

    @Test fun boardShowsModeVehicleAndCards() {
        loads()
        for (text in listOf("Small moves you can do with your own vehicle", "Your vehicle: Panel van", "R1 450.00",
            "14 Station St, Germiston", "Panel van · Building materials · 800 kg · 24.5 km", "“40 bags of cement”",
            "Collect on Sun 20 Dec", "Dangerous goods", "2 offers", "Too heavy for your vehicle.")) waitFor(text)
        // The R7 800.00 load's instant-book button must exist but be disabled.
        compose.onNode(hasText("Take it R7 800.00") and hasClickAction()).assertIsNotEnabled()

        // Switches the account to company mode and removes the open loads directly on the backend.
        // Only the app's own refresh can make these changes appear on screen.
        backend.account(DRIVER).put("mode", "COMPANY").put("company", "Mokoena Logistics")
        // optString gives "" for a missing key, so loads with no assignedTo field are removed too.
        backend.loads.removeAll { it.optString("assignedTo").isEmpty() }
        // Advancing the test clock by 20 seconds lets the board refetch without any tap.
        compose.mainClock.advanceTimeBy(20_000)
        waitFor("You take loads as Mokoena Logistics")
        waitFor("No open loads right now. Add Service Areas on Home")
    }

    @Test fun instantBookTakesTheLoad() {
        loads()
        waitFor("Take it R1 450.00")
        snackbar("The load is yours. See Deliveries.") { click("Take it R1 450.00") }
        gone("40 bags of cement")
        // Reading the status from the backend shows the booking reached the server and is not only
        // reflected in the UI.
        assertEquals("ASSIGNED", backend.loads.first { it.getString("id") == "l1" }.getString("status"))
        clickExact("Deliveries")
        waitFor("Loads assigned to you")
        waitFor("40 bags of cement")
    }

    @Test fun offerSendsTheAmountAndTrimmedNote() {
        loads()
        waitFor("A couch and two chairs")
        // Indexes follow the seeded board order: index 1 is the couch load and index 3 is the
        // too-heavy one.
        val placeOffer = compose.onAllNodes(hasText("Place offer") and hasClickAction())
        placeOffer[3].assertIsNotEnabled()  // too heavy
        placeOffer[1].performClick()  // the couch
        waitFor("Make an offer")
        val amount = compose.onNode(hasSetTextAction() and hasText("Your price", substring = true))
        // The price field is already filled with 950 before any typing.
        amount.assert(hasText("950"))
        val send = compose.onNode(hasText("Send offer") and hasClickAction())
        // With 30 the Send button stays disabled. With 1100 it is accepted.
        amount.performTextReplacement("30")
        send.assertIsNotEnabled()
        amount.performTextReplacement("1100")
        // The surrounding spaces are deliberate, because the stored note is expected without them.
        type("Note to the customer", "  Can collect at 7am  ")
        snackbar("Offer sent. The customer decides.") { send.performClick() }
        // Index 0 is the offer just sent, which assumes l2 had no earlier offers.
        val offer = offers("l2").getJSONObject(0)
        // getDouble reads a JSON 1100 as 1100.0, so the list compares equal whether the amount was
        // sent as an integer or a decimal.
        assertEquals(listOf(1100.0, "Can collect at 7am", "PENDING"),
            listOf(offer.getDouble("bidAmount"), offer.getString("notes"), offer.getString("status")))
        waitFor("Your offer: R1 100.00")
    }

    @Test fun retractWithdrawsTheStandingOffer() {
        loads()
        waitFor("Your offer: R1 200.00")
        waitFor("Retract offer")
        snackbar("Offer withdrawn") { click("Retract offer") }
        gone("Your offer: R1 200.00")
        // l5 holds two offers. Only the first, the driver's standing one, becomes WITHDRAWN, and
        // the second stays PENDING, so a retract touches exactly one offer.
        assertEquals("WITHDRAWN", offers("l5").getJSONObject(0).getString("status"))
        assertEquals("PENDING", offers("l5").getJSONObject(1).getString("status"))
    }
}
