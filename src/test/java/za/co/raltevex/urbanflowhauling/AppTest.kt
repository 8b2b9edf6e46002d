package za.co.raltevex.urbanflowhauling

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.backend.Backend
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.TokenStorage
import za.co.raltevex.urbanflowhauling.service.AuthService

/** Runs the real MainActivity against a fresh back-end stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule(effectContext = kotlinx.coroutines.test.StandardTestDispatcher())
    lateinit var backend: Backend
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val tokens get() = TokenStorage(context)

    @Before fun startBackend() {
        backend = Backend()
        System.setProperty("urbanflow.baseUrl", backend.baseUrl)
    }

    @After fun stopAll() {
        scenario?.close()
        backend.stop()
    }

    /** Signs in through the app's own AuthService, as the sign-in screen does. */
    fun signIn(phone: String = DRIVER) = runBlocking {
        val auth = AuthService(ApiClient(tokens), tokens)
        auth.requestCode(phone)
        auth.verify(phone, backend.code(phone)!!)
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun waitFor(text: String, timeout: Long = 8_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true)[0]
    }

    fun click(text: String) = waitFor(text).performClick()

    fun type(label: String, text: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
    }

    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Replaces the text of the only text field on screen. */
    fun retype(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    fun gone(text: String) = compose.waitUntil(8_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    companion object {
        const val DRIVER = "+27821234567"
        const val CUSTOMER = "+27829876543"
    }
}
