package app

import android.graphics.Bitmap
import android.graphics.Canvas
import io.parking.core.ui.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the backend replacement, launches the launcher activity,
 * follows it to the next screen, prints the texts shown and saves a screenshot. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = AppDriver.startBackend()
        println("Backend replacement on ${backend.baseUrl()}")
        val splash = AppDriver.launch(SplashActivity::class.java)
        val screen = AppDriver.follow(splash)
        AppDriver.waitFor(2_000) { false }
        println("Screen: ${screen.javaClass.simpleName}")
        AppDriver.texts(screen).forEach { println("  $it") }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/start-screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        backend.stop()
    }
}
