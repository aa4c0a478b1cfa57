/*
 * Drives the create-session flow in a ControllerActivity against a started backend. A zone number
 * is typed into the EntryFragment's input, and the tests then watch CreateSessionViewModel's view
 * state or the text on screen. The cases cover a zone offering the user's vehicle, a space zone
 * that asks for a space before the rate, and empty or unknown zones. The last case picks a
 * duration with the counters, goes through checkout, and checks that the server ends up with an
 * active session of that length.
 */
package parking.reducer

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.AppDriver
import app.AppDriver.waitFor
import app.checkout.CheckoutScreens
import app.quote.click
import app.quote.counter
import backend.BackendServer
import backend.BackendServer.RateBlock
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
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
class EntryFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    /** Opens the create-session screen and types [zone] into its zone input. */
    private fun enterZone(zone: String): ControllerActivity {
        // The controller-type extra makes ControllerActivity open the create-session scene.
        val intent = Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra(CONTROLLER_KEY, ControllerType.CREATE_SESSION_CONTROLLER)
        val activity = AppDriver.launch(ControllerActivity::class.java, intent)
        type(activity, R.id.hiddenZoneText, zone)
        return activity
    }

    /**
     * Waits until the input view exists. For the zone input it also waits until the EntryFragment
     * holds that same instance, then sets the text and sends IME_ACTION_DONE as a keyboard would.
     */
    private fun type(activity: ControllerActivity, input: Int, text: String) {
        // Captured inside the wait so the found view is usable afterwards; the !! below holds
        // because the assertion fails first when nothing is found.
        var field: EditText? = null
        val entry = AppDriver.awaitTop<EntryFragment>(activity.router)
        assertTrue("no input; shows ${AppDriver.texts(activity)}", AppDriver.waitFor {
            activity.findViewById<EditText>(input)?.also { field = it } != null &&
                (input != R.id.hiddenZoneText || entry.zoneText === field) // its scene has taken the field
        })
        field!!.setText(text)
        field!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun typedZoneNumberFindsTheZoneAndOffersTheUsersVehicle() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        // Zone 101 comes from the backend as started. The state must show it selected and list the
        // plate added above.
        val activity = enterZone("101")
        val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
        assertTrue("state: ${viewModel.viewStateLiveData.value}", AppDriver.waitFor {
            val state = viewModel.viewStateLiveData.value
            state?.selectedZone?.number == "101" && state?.vehicles?.any { it.licensePlateNumber == "ABC123" } == true
        })
    }

    @Test
    fun typedSpaceOfASpaceZoneIsCheckedAndReachesTheRate() {
        AppDriver.signIn(backend)
        val activity = enterZone("102")
        val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
        // Zone 102 must stop at ENTER_SPACE before a space can be typed.
        assertTrue(AppDriver.waitFor { viewModel.viewStateLiveData.value?.screen == CreateSessionViewModel.Screen.ENTER_SPACE })
        // Typed "007" must come back as space number "7". The screen must then move on to
        // ENTER_RATE with a rate loaded.
        type(activity, R.id.hiddenSpaceText, "007")
        assertTrue("state: ${viewModel.viewStateLiveData.value}", AppDriver.waitFor {
            val state = viewModel.viewStateLiveData.value
            state?.screen == CreateSessionViewModel.Screen.ENTER_RATE && state.selectedSpace?.number == "7" && state.rate != null
        })
    }

    @Test
    fun emptyOrUnknownZoneNumberShowsThatTheZoneDoesNotExist() {
        AppDriver.signIn(backend)
        val missing = RuntimeEnvironment.getApplication().getString(R.string.error_zone_does_not_exist)
        // The empty string and an unknown number must both end in the zone-does-not-exist text
        // with no zone selected; each runs in its own activity.
        for (zone in listOf("", "999")) {
            val activity = enterZone(zone)
            val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
            assertTrue("'$zone' shows ${AppDriver.texts(activity)}", AppDriver.waitFor { missing in AppDriver.texts(activity) })
            assertTrue(viewModel.viewStateLiveData.value?.selectedZone == null)
        }
    }

    @Test
    fun chosenDurationIsQuotedPaidAndEndsTheSession() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4111111111111111", 12, 2040)
        // By this test's own checks, 120 is the two-hour cap in minutes, 15 is the minute step and
        // 0.75 the price per step.
        backend.addZone("501", "Elm Lot", "lpn", 41.03, -73.76, RateBlock("Two hours", "variable", 120, 15, 0.75))
        val activity = enterZone("501")
        // Waits until the vehicle picker exists and clicking its ABC123 entry succeeds; the
        // minutes counter must then start at one step, 15.
        assertTrue(waitFor { activity.findViewById<VehiclePicker>(R.id.vehiclePicker)?.let { AppDriver.clickText(it, "ABC123") } == true })
        assertTrue("shows ${AppDriver.texts(activity)}", waitFor { counter(activity, R.id.minutesCounter) == "15" })
        // Up to the 2-hour limit, where plus says so and goes no further; then down to 45 minutes.
        val press = { counterId: Int, button: Int, shows: String ->
            click(activity, counterId, button)
            assertTrue(shows, waitFor { "${counter(activity, R.id.hoursCounter)}:${counter(activity, R.id.minutesCounter)}" == shows })
        }
        // From 0:15 one hour plus gives 1:15. A second gives 2:0, the 120-minute cap, rather than
        // 2:15.
        press(R.id.hoursCounter, R.id.plusCard, "1:15")
        press(R.id.hoursCounter, R.id.plusCard, "2:0")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.maxTimeReached).visibility)
        click(activity, R.id.minutesCounter, R.id.plusCard)
        // At the cap a minutes plus must leave minutes at 0. The 500 ms waitFor is expected to
        // time out, so a false result is the pass.
        assertTrue(!waitFor(500) { counter(activity, R.id.minutesCounter) != "0" })
        // 2:0 less an hour is 1:0, and one 15-minute minus then gives 0:45.
        press(R.id.hoursCounter, R.id.minusCard, "1:0")
        press(R.id.minutesCounter, R.id.minusCard, "0:45")
        // 45 minutes is three steps, 3 × 0.75 = 2.25, and the 0.35 fee brings the quote to 2.60.
        activity.findViewById<LoadingButton>(R.id.parkButton).button!!.performClick()

        val entry = AppDriver.awaitTop<EntryFragment>(activity.router)
        // Parking opens checkout inside the entry's own session router, whose back stack must then
        // hold exactly one screen.
        assertTrue(waitFor { entry.sessionRouter?.backstackSize == 1 })
        val screen = CheckoutScreens.awaitReady(entry.sessionRouter!!)
        // three 0.75 increments and the 0.35 card fee
        assertTrue(AppDriver.texts(screen.view!!).toString(), AppDriver.texts(screen.view!!).any { "2.60" in it })
        CheckoutScreens.pay(screen)
        assertTrue(waitFor { AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.size() == 1 })
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray[0].asJsonObject
        // The active session on the server must span exactly the chosen 45 minutes from start to
        // end time.
        assertEquals(45, Duration.between(OffsetDateTime.parse(session["start_time"].asString),
            OffsetDateTime.parse(session["end_time"].asString)).toMinutes())
    }
}
