/*
 * Tests the add-time screen for a running session under Robolectric against a local BackendServer.
 * addTime signs in, adds a vehicle and a card, parks for an hour through CheckoutScreens, and
 * opens ControllerActivity on ExtendSessionController with the session id, waiting until the
 * duration counters are ready. The tests then press the plus and minus controls of the hour and
 * minute counters through the file-level counter and click helpers. They check either the quoted
 * and paid extension or the limits the counters keep.
 */
package app.quote

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.checkout.CheckoutScreens
import app.checkout.ConfirmPaymentFragment
import backend.BackendServer
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class ExtendSessionControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    /** An hour parked in zone 101 (after it: 30-minute steps up to two more hours); add-time opened as the active-sessions page does. */
    private fun addTime(): Pair<ControllerActivity, Long> {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val card = backend.addCard(user, "4111111111111111", 12, 2040)
        val session = CheckoutScreens.park(CheckoutScreens.zoneId("101"), vehicle, 60, card)
        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.EXTEND_SESSION_CONTROLLER).putExtra("SESSION_ID", session))
        // Waits for the extend screen to be on top of the router before reading its counters.
        AppDriver.awaitTop<ExtendSessionController>(activity.router)
        // the session is shown (its zone) and the durations are ready
        assertTrue("shows ${texts(activity)}", waitFor { counter(activity, R.id.minutesCounter) == "30" && texts(activity).any { it.endsWith(" 101") } })
        return activity to session
    }

    /**
     * Reads the session's end time from the backend, so the test sees what was stored there and
     * not what the app shows.
     */
    private fun end(session: Long) = OffsetDateTime.parse(
        AppDriver.api("GET", "v1/parking/sessions/$session").asJsonObject["end_time"].asString)

    @Test
    fun addedHourIsQuotedPaidAndMovesTheSessionEnd() {
        val (activity, session) = addTime()
        val before = end(session)
        // One plus on the minutes moves 0h 30 to 1h 0, a 30-minute step carried into the hours.
        click(activity, R.id.minutesCounter, R.id.plusCard)
        assertTrue(waitFor { counter(activity, R.id.hoursCounter) == "1" && counter(activity, R.id.minutesCounter) == "0" })
        // Parking opens the checkout screen for the extension.
        activity.findViewById<LoadingButton>(R.id.parkButton).button!!.performClick()

        val screen = CheckoutScreens.awaitReady(activity.router)
        // The checkout carries the session being extended and the id of the quote made for it.
        assertEquals(session, screen.args.getLong("sessionId"))
        val quote = AppDriver.api("GET", "v1/parking/quotes/${screen.args.getLong("quote_id")}").asJsonObject
        // The quote is for the added 60 minutes, and its total is shown on the screen before
        // paying.
        assertEquals(60, quote["duration"].asInt)
        assertTrue(texts(screen.view!!).any { CheckoutScreens.total(quote) in it })
        CheckoutScreens.pay(screen)

        // Paying closes the activity.
        assertTrue("shows ${texts(activity)}", waitFor { activity.isFinishing })
        // The session end moved by exactly the added hour.
        assertEquals(60, Duration.between(before, end(session)).toMinutes())
    }

    @Test
    fun durationStaysWithinTheRatesShortestAndLongestTime() {
        val (activity, _) = addTime()
        // This banner shows only once the longest time is reached.
        val maxReached = activity.findViewById<View>(R.id.maxTimeReached)
        // At the shortest time the minus buttons do nothing.
        click(activity, R.id.minutesCounter, R.id.minusCard)
        click(activity, R.id.hoursCounter, R.id.minusCard)
        // Both minus presses left the counters at 0h 30, the shortest time.
        assertTrue(waitFor { counter(activity, R.id.hoursCounter) == "0" && counter(activity, R.id.minutesCounter) == "30" })
        assertTrue(maxReached.visibility != View.VISIBLE)
        // An hour up, then an hour past the longest time stops at it and says so.
        click(activity, R.id.hoursCounter, R.id.plusCard)
        assertTrue(waitFor { counter(activity, R.id.hoursCounter) == "1" && counter(activity, R.id.minutesCounter) == "30" })
        // From 1h 30, another hour would give 2h 30, but the counters stop at 2h 0, the longest
        // time, and show the banner.
        click(activity, R.id.hoursCounter, R.id.plusCard)
        assertTrue(waitFor { counter(activity, R.id.hoursCounter) == "2" && counter(activity, R.id.minutesCounter) == "0" })
        assertEquals(View.VISIBLE, maxReached.visibility)
        // At the longest time the minutes' plus control is disabled, and a click on it leaves the
        // minutes at 0 for half a second.
        val plus = activity.findViewById<View>(R.id.minutesCounter).findViewById<View>(R.id.plusCard)
        assertTrue(!plus.isEnabled)
        plus.performClick()
        assertTrue(!waitFor(500) { counter(activity, R.id.minutesCounter) != "0" })
    }
}

/**
 * Each counter is a view holding a counterValue text plus plusCard and minusCard controls. Returns
 * null when the counter or its text is not found.
 */
fun counter(activity: ControllerActivity, id: Int): String? =
    activity.findViewById<View>(id)?.findViewById<TextView>(R.id.counterValue)?.text?.toString()

/**
 * Clicks the plus or minus control inside the given counter.
 */
fun click(activity: ControllerActivity, counter: Int, button: Int) =
    activity.findViewById<View>(counter).findViewById<View>(button).performClick()
