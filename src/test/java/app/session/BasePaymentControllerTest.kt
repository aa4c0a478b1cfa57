package app.session

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.checkout.CheckoutScreens
import app.resources.ViewIds
import backend.BackendServer
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasePaymentControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun parkAgainQuotesTheLastLengthAndPaysForANewSession() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val card = backend.addCard(user, "4111111111111111", 12, 2040)
        val zone = CheckoutScreens.zoneId("101")
        // Parked twice for an hour, both ended: the page suggests parking there again.
        backend.shiftSession(user, CheckoutScreens.park(zone, vehicle, 60, card), 24 * 60)
        backend.shiftSession(user, CheckoutScreens.park(zone, vehicle, 60, card), 2 * 60)

        val main = AppDriver.launch(MainActivity::class.java)
        check(waitFor { shadowOf(main).nextStartedActivity?.component?.className == PagerActivity::class.java.name })
        val pager = AppDriver.launch(PagerActivity::class.java)
        var suggestion: View? = null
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
        var next: android.content.Intent? = null
        assertTrue(waitFor { shadowOf(pager).nextStartedActivity?.takeIf { it.component?.className == ControllerActivity::class.java.name }?.also { next = it } != null })
        val checkout = AppDriver.launch(ControllerActivity::class.java, next)
        val screen = CheckoutScreens.awaitReady(checkout.router)
        assertTrue(screen.args.getBoolean("isQuickPark"))
        val quote = AppDriver.api("GET", "v1/parking/quotes/${screen.args.getLong("quote_id")}").asJsonObject
        assertEquals(60, quote["duration"].asInt)
        assertEquals(vehicle, quote["vehicle_id"].asLong)
        CheckoutScreens.pay(screen)

        assertTrue("shows ${texts(checkout)}", waitFor { checkout.isFinishing })
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.single().asJsonObject
        assertEquals(zone, session["zone"].asJsonObject["id"].asLong)
    }
}
