// The start example: runs the stand-in back end and the real MainActivity under Robolectric (the app's host
// here), pointed at it through -Durbanflow.baseUrl, lets the first screen settle and writes a screenshot.
// Run it with the README's start command; it is not one of the tests.
package za.co.raltevex.urbanflowhauling

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = Backend()
        System.setProperty("urbanflow.baseUrl", backend.baseUrl)
        println("[start] back end at ${backend.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start.png").absoluteFile
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[start] screenshot of the first screen: $file")
            }
        }
        backend.stop()
    }
}
