/*
 * Checks a NotificationQueue on a bare activity given a Material Components theme and an empty
 * FrameLayout. Two banners are added and shown, and a third is sent through showMessage. Only the
 * first may be visible. Closing it must bring up the second, and clear must remove the second
 * without ever showing the third.
 */
package notifications

import android.app.Activity
import android.widget.FrameLayout
import app.AppDriver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationQueueTest {

    @Test
    fun bannersShowOneAtATimeInOrderAndClosingOneShowsTheNext() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        // The Material theme is set before any banner view is built on this activity.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        activity.setContentView(FrameLayout(activity))
        controller.start().resume().visible()

        val queue = NotificationQueue(activity)
        queue.add(AppNotification.create("First"), AppNotification.create("Second")).show()
        // Third goes behind the two already queued rather than replacing the banner on screen.
        queue.showMessage(AppNotification.create("Third"))
        val shown = { AppDriver.texts(activity) }
        assertTrue(AppDriver.waitFor { "First" in shown() })
        assertTrue("Second" !in shown() && "Third" !in shown())

        closeBanner(activity)
        assertTrue("shows ${shown()}", AppDriver.waitFor { "Second" in shown() && "First" !in shown() })
        queue.clear()
        assertTrue(AppDriver.waitFor { "Second" !in shown() })
        // Waits a full second after clear so a still-queued Third would have had time to appear.
        AppDriver.waitFor(1000) { false }
        assertTrue("Third" !in shown())
    }

    /**
     * Closes the current banner by clicking its snackbar action view.
     */
    private fun closeBanner(activity: Activity) {
        val close = activity.findViewById<android.view.View>(com.google.android.material.R.id.snackbar_action)
        close.performClick()
    }
}
