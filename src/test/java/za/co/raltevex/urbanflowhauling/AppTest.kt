package za.co.raltevex.urbanflowhauling

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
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
import org.robolectric.Shadows.shadowOf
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
        // The host's part: FileProvider keeps its roots from an earlier test's files folder; forget them.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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

    fun launch() {
        // The host's part: notifications allowed, so the shell doesn't ask.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The camera app's part: writes a JPEG to the file the app handed over and answers OK. */
    fun answerCamera() {
        val camera = shadowOf(activity()).nextStartedActivityForResult
        File(context.cacheDir, "photos/photo.jpg").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity()).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    fun activity(): MainActivity { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    /** The last activity the app started (intents to other apps), dropping the earlier ones. */
    fun lastStarted(): Intent? = generateSequence { shadowOf(context as Application).nextStartedActivity }
        .lastOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    fun clickLast(text: String) = waitFor(text).let { compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick() }

    /**
     * Does [action] and waits, a frame at a time, for the snackbar [text], which shows only for a few seconds.
     * The clock stands still meanwhile: what [action] touches must be on screen already.
     */
    fun snackbar(text: String, action: () -> Unit) {
        compose.mainClock.autoAdvance = false
        try {
            action()
            compose.waitUntil(8_000) { compose.mainClock.advanceTimeByFrame(); count(text) > 0 }
        } finally { compose.mainClock.autoAdvance = true }
    }

    fun clickExact(text: String) = waitFor(text).let { compose.onNodeWithText(text).performClick() }

    fun clickInPopup(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

    fun exactCount(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    fun fieldText(): String = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    fun waitFor(text: String, timeout: Long = 8_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))  // what the screen showed instead
            throw e
        }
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
