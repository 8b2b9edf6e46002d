/*
 * Drives start-up, sign-in, language choice, session renewal, push registration and logout through
 * the app's UI against the backend. Several tests close the scenario, sign in through the helper
 * and launch again, to show that a stored session changes which screen opens first. Besides screen
 * text, the tests check the stored tokens, Firebase's current token and the services Robolectric
 * saw stopped.
 */
package za.co.raltevex.urbanflowhauling

import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.raltevex.urbanflowhauling.service.TripLocationService

/** Start, sign-in, language, session renewal, push, profile and logout. */
class SignInTest : AppTest() {
    @Test fun startOpensSignInWithoutSessionAndHomeWithOne() {
        launch()
        waitFor("Send code")
        // The sign-in screen offers all three languages.
        for (language in listOf("English", "Sesotho", "isiZulu")) waitFor(language)
        // The first launch is closed before signIn stores a session, so the next launch starts
        // fresh with that session.
        scenario?.close()
        signIn()
        launch()
        waitFor("You are cleared for Hauling")
    }

    @Test fun signInRefusesBadNumbersAndLetsADriverIn() {
        launch()
        // Five digits are refused on the device. Backend has no code for the driver afterwards, so
        // no code was issued.
        type("Cellphone number", "12345")
        click("Send code")
        waitFor("Enter a South African cellphone number")
        assertNull(backend.code(DRIVER))

        // A well-formed number with no account is refused by the backend, not by the app.
        retype("082 111 1111")
        click("Send code")
        waitFor("No UrbanFlow account for this number")

        retype("082 123 4567")
        click("Send code")
        // The prompt shows the number in its normalized +27 form.
        waitFor("Enter the 6-digit code sent to +27821234567")
        // Going back and sending again issues a new code. The code is read from the backend after
        // that, so the current one is typed.
        click("Use a different number")
        click("Send code")
        waitFor("Enter the 6-digit code")
        type("Code", backend.code(DRIVER)!!)
        click("Sign in")
        waitFor("Today's Deliveries")
        assertTrue(tokens.hasToken())
    }

    @Test fun nonDriverIsSignedOutAgain() {
        launch()
        type("Cellphone number", "0829876543")
        click("Send code")
        waitFor("Enter the 6-digit code")
        // The code is valid, but the account is a customer. The app must refuse it after
        // verification and clear the stored tokens.
        type("Code", backend.code(CUSTOMER)!!)
        click("Sign in")
        waitFor("This number isn't an UrbanFlow driver account")
        assertTrue(!tokens.hasToken())
    }

    @Test fun languageSwitchesEveryTextAndSurvivesRestart() {
        launch()
        click("isiZulu")
        // Choosing isiZulu replaces the English sign-in text.
        gone("Send code")
        // Recreating the activity checks that the choice survives a rebuild.
        scenario?.recreate()
        waitFor("isiZulu")
        // count must be 0, not merely absent from view, so no English copy of the text remains
        // anywhere.
        assertEquals(0, count("Send code"))
        click("English")
        waitFor("Send code")
        scenario?.close()
        signIn()
        launch()
        click("Profile")
        // After sign-in, the language can also be changed from Profile.
        click("Language")
        click("Sesotho")
        waitFor("Dithomello")  // "Deliveries" in the bottom bar, in Sesotho
    }

    @Test fun expiredAccessIsRenewedAndRefusedRenewalReturnsToSignIn() {
        signIn()
        launch()
        waitFor("You are cleared for Hauling")
        val before = tokens.refreshToken
        // With the access token expired, opening Profile must refresh silently. The phone number
        // appears, and the refresh token changes.
        backend.expireAccessTokens()
        click("Profile")
        waitFor("+27821234567")
        assertNotEquals(before, tokens.refreshToken)

        // Once sessions are revoked the refresh is refused, and the app must return to sign-in on
        // its own, within 25 seconds, with no stored tokens.
        backend.revokeSessions()
        click("Home")
        waitFor("Send code", 25_000)
        assertTrue(!tokens.hasToken())
    }

    @Test fun homeRegistersPushTokenAndLogoutDeletesIt() {
        signIn()
        launch()
        // Push registration happens in the background after home opens, so the test waits for the
        // backend to receive a token.
        compose.waitUntil(8_000) { backend.pushTokens.isNotEmpty() }
        val first = backend.pushTokens.last()
        // The registered token must equal Firebase's current token. After logout Firebase reports
        // a different one.
        assertEquals(first, FirebaseMessaging.getInstance().token.result)
        logOut()
        assertNotEquals(first, FirebaseMessaging.getInstance().token.result)
    }

    @Test fun profileShowsTheDriverOpensScreensAndLogsOut() {
        signIn()
        launch()
        click("Profile")
        waitFor("Thandi Mokoena"); waitFor("+27821234567"); waitFor("Independent driver")
        waitFor("Toyota Quantum · GP 123-456"); waitFor("UrbanFlow Hauling 1.0")
        click("Earnings")
        waitFor("Your payslip")
        androidx.test.espresso.Espresso.pressBack()
        click("Log out")
        waitFor("Log out?")
        logOut()
        // Robolectric records stopped services, and the next one after logout must be
        // TripLocationService.
        val stopped = shadowOf(context as android.app.Application).nextStoppedService
        assertEquals(TripLocationService::class.java.name, stopped.component?.className)
    }

    private fun logOut() {
        // Works from both states: if the confirmation dialog is not already open, it is opened
        // from Profile first. "Log out" is then on screen twice.
        if (count("Log out?") == 0) { click("Profile"); click("Log out") }
        clickLast("Log out")  // the dialog's button
        waitFor("Send code")
        assertTrue(!tokens.hasToken())
    }
}
