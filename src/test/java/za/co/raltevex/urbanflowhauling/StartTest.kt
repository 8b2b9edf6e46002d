package za.co.raltevex.urbanflowhauling

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: with no stored session the app opens on sign-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnSignInWithoutSession() {
        compose.onNodeWithText("Send code").assertExists()
        for (language in listOf("English", "Sesotho", "isiZulu")) compose.onNodeWithText(language).assertExists()
    }
}
