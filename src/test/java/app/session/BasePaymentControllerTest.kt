/*
 * Runs the active-sessions page of MainActivity under Robolectric against a local BackendServer.
 * The first test parks twice and shifts the sessions' times on the backend so that one has five
 * minutes left and the other ends in 30 seconds. It then watches the cards on the pager's f1 page
 * count down, turn to ended, and open details on a tap. The second test parks twice in the same
 * zone for an hour. It checks that the suggested park-again row leads to a quote of the same
 * length and vehicle, and that paying it starts one new active session.
 */
package app.session

import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.parking.session.SessionDetailController
import app.account.AccountScreens
import app.resources.ViewIds
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.BackendServer.RateBlock
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import android.view.View
import android.widget.TextView
import app.checkout.CheckoutScreens
import com.passportparking.mobile.parkwhiteplains.R
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasePaymentControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Seconds of a "4 minutes 58 seconds left" countdown. */
    private fun secondsLeft(text: String): Int =
        Regex("""(\d+) minutes? (\d+) seconds? left""").find(text)!!.destructured.let { (m, s) -> m.toInt() * 60 + s.toInt() }

    @Test
    fun runningSessionCountsDownAndOneEndingWhileShownTurnsExpired() {
        val userId = AppDriver.signIn(backend)
        val block = RateBlock("Hourly", "variable", 120, 60, 2.00)
        val running = AppDriver.park(backend.addZone("501", "Elm Lot", "single", 41.03, -73.76, block), 60)
        val ending = AppDriver.park(backend.addZone("502", "Oak Lot", "single", 41.04, -73.77, block), 60)
        backend.shiftSessionSeconds(userId, running, 55 * 60) // five minutes left: the countdown shows seconds
        backend.shiftSessionSeconds(userId, ending, 60 * 60 - 30) // ends 30 seconds from now

        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        // The page is looked up by its fragment tag, so the test waits until the f1 fragment has a
        // view.
        assertTrue(waitFor { pager.supportFragmentManager.findFragmentByTag("f1")?.view != null })
        val page = pager.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
        // The cards sit side by side, the soonest end first; only the one scrolled into view is laid out.
        fun card(position: Int): List<String> {
            // Scrolls the session cards to the given position first, because texts reads only
            // laid-out views.
            page.findViewById<RecyclerView>(ViewIds.sessionChild)?.scrollToPosition(position)
            return texts(page)
        }
        // Position 1 holds the running session, since the one ending in 30 seconds comes first.
        fun countdown() = card(1).firstOrNull { it.contains(" minute") && it.endsWith(" left") }

        assertTrue(waitFor { countdown() != null })
        val before = countdown()!!
        // Waits up to five seconds for the countdown text to change.
        assertTrue(waitFor(5_000) { countdown() != before })
        // secondsLeft turns minutes and seconds into seconds, so "4 minutes 58 seconds left" gives
        // 4 * 60 + 58 = 298, and the new value must be smaller.
        assertTrue(secondsLeft(countdown()!!) < secondsLeft(before))

        // The other session ends while shown: its card turns to an ended one; the running one stays.
        assertTrue(waitFor(50_000) { card(0).any { it.startsWith("Ended ") && it.endsWith(" ago") } })
        // The running card still counts down after its neighbour has ended.
        assertTrue(waitFor { countdown() != null })

        // A tap on the running card opens its details.
        assertTrue(AppDriver.clickText(page, countdown()!!))
        // The tap starts ControllerActivity, which shows SessionDetailController for the session
        // in zone 501.
        val details = AppDriver.followTo(pager, ControllerActivity::class.java)
        AccountScreens.await(details, SessionDetailController::class.java)
        assertTrue(waitFor { texts(details).any { it.endsWith(" 501") } })
    }

    @Test
    fun parkAgainQuotesTheLastLengthAndPaysForANewSession() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val card = backend.addCard(user, "4111111111111111", 12, 2040)
        val zone = CheckoutScreens.zoneId("101")
        // Parked twice for an hour, both ended: the page suggests parking there again.
        backend.shiftSession(user, CheckoutScreens.park(zone, vehicle, 60, card), 24 * 60)
        backend.shiftSession(user, CheckoutScreens.park(zone, vehicle, 60, card), 2 * 60)

        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        var suggestion: View? = null
        // Polls for the quick_park_time text and climbs its parents to the first view with a click
        // listener, which is the row to tap.
        val found = waitFor {
            suggestion = pager.findViewById<TextView>(R.id.quick_park_time)?.let { text ->
                generateSequence(text as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
            }
            // The "park again" row comes below the active sessions: scroll down to it.
            if (suggestion == null) pager.findViewById<RecyclerView>(ViewIds.recyclerView)?.scrollBy(0, 300)
            suggestion != null
        }
        assertTrue("shows ${texts(pager)}", found)
        suggestion!!.performClick()

        // Started activities are recorded app-wide: pass over earlier ones to the checkout's.
        val checkout = AppDriver.followTo(pager, ControllerActivity::class.java)
        val screen = CheckoutScreens.awaitReady(checkout.router)
        // The checkout is marked as quick park, and its quote repeats the last length of 60
        // minutes and the same vehicle.
        assertTrue(screen.args.getBoolean("isQuickPark"))
        val quote = AppDriver.api("GET", "v1/parking/quotes/${screen.args.getLong("quote_id")}").asJsonObject
        assertEquals(60, quote["duration"].asInt)
        assertEquals(vehicle, quote["vehicle_id"].asLong)
        CheckoutScreens.pay(screen)

        assertTrue("shows ${texts(checkout)}", waitFor { checkout.isFinishing })
        // single() also checks that exactly one active session exists after paying, and that it is
        // in the suggested zone.
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.single().asJsonObject
        assertEquals(zone, session["zone"].asJsonObject["id"].asLong)
    }
}
