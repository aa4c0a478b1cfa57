/*
 * Drives the SMS preferences screen end to end under Robolectric, with a fresh BackendServer
 * started before each test and stopped after it. Both tests reach the screen through
 * openSmsSettings. They then read the switches from the controller's view, and read the stored
 * choices from the user endpoint through settings and pref. The first test flips both switches,
 * confirms, and checks the detail summary, the stored values and the reopened screen. The second
 * signs in by email with no mobile number and checks that confirming is refused until a number is
 * typed.
 */
package app.sms

import androidx.appcompat.widget.SwitchCompat
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.di.Injector
import app.history.HistoryFragment
import app.parking.session.SessionDetailController
import app.resources.ViewIds
import backend.BackendServer
import backend.BackendServer.RateBlock
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.controller.ControllerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsPreferencesControllerTest {
    /**
     * Reassigned in startBackend before every test, so no backend state carries over from one test
     * to the next.
     */
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Parks in a zone and ends the session, then opens its SMS settings: account, history, details. */
    private fun openSmsSettings(userId: Long): Pair<ControllerActivity, SmsPreferencesController> {
        val zone = backend.addZone("501", "Elm Lot", "single", 41.03, -73.76, RateBlock("Hourly", "variable", 120, 60, 2.00))
        backend.shiftSession(userId, AppDriver.park(zone, 60), 90)
        val activity = AccountScreens.open(AccountScreens.accountTab(), "Parking history")
        val history = AccountScreens.await(activity, HistoryFragment::class.java)
        // check throws IllegalStateException if the history row never becomes clickable, so the
        // test stops here instead of failing later on a missing screen.
        check(waitFor { AppDriver.clickText(history.view!!, "Zone 501") })
        val detail = AccountScreens.await(activity, SessionDetailController::class.java)
        // Waits until the SMS status line shows either summary wording, so the click below lands
        // on a loaded detail screen.
        check(waitFor { texts(detail.view!!).any { it.startsWith("Text") || it.startsWith("Some text") } })
        detail.view!!.findViewById<android.view.View>(com.passportparking.mobile.parkwhiteplains.R.id.smsStatus).performClick()
        return activity to AccountScreens.await(activity, SmsPreferencesController::class.java)
    }

    /**
     * Finds the switch in this controller's own view; the !! throws if the controller has no view
     * at the time of the call.
     */
    private fun SmsPreferencesController.switch(id: Int): SwitchCompat = view!!.findViewById(id)
    private fun settings() = AppDriver.api("GET", "v1/parking/users/me").asJsonObject["user_settings"].asJsonObject
    /**
     * Yields null both when the key is absent and when it holds JSON null, so a preference that
     * was never set reads as null instead of throwing on asString.
     */
    private fun pref(name: String) = settings()[name]?.takeUnless { it.isJsonNull }?.asString

    @Test
    fun choicesAreStoredOnTheBackendAndShownAgain() {
        val (activity, sms) = openSmsSettings(AppDriver.signIn(backend))
        // Never set: the zone's defaults show (receipts on, reminders off).
        assertTrue(waitFor { sms.switch(ViewIds.swReceipts).isChecked && !sms.switch(ViewIds.swReminders).isChecked })
        // Each tap inverts its zone default, so the expected stored result is receipts disabled
        // and reminders enabled.
        sms.switch(ViewIds.swReceipts).performClick()
        sms.switch(ViewIds.swReminders).performClick()
        sms.view!!.findViewById<android.view.View>(ViewIds.btnConfirm).performClick()

        val detail = AccountScreens.await(activity, SessionDetailController::class.java)
        // With receipts off and reminders on, the summary must read "Some text messages on" rather
        // than the plain "Text" form.
        assertTrue(waitFor { "Some text messages on" in texts(detail.view!!) })
        assertEquals("disabled", pref("sms_receipt_prefs"))
        assertEquals("enabled", pref("sms_reminder_prefs"))

        detail.view!!.findViewById<android.view.View>(com.passportparking.mobile.parkwhiteplains.R.id.smsStatus).performClick()
        val again = AccountScreens.await(activity, SmsPreferencesController::class.java)
        // The reopened screen must show the saved choices, which are the opposite of the defaults
        // checked at the start.
        assertTrue(waitFor { !again.switch(ViewIds.swReceipts).isChecked && again.switch(ViewIds.swReminders).isChecked })
    }

    @Test
    fun anEmailUserWithoutAMobileNumberIsRefused() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        // Waits until the splash has started its next activity, so the app is running before its
        // auth client is used.
        check(waitFor { shadowOf(splash).nextStartedActivity != null })
        val userId = backend.addUser("pat@example.com", "123456")
        var signedIn = false
        // Signs in through the app's own auth client instead of AppDriver.signIn, which leaves
        // this user with an email login and no mobile number.
        Injector.component.authClient()
            .authenticate(AuthService.Method.EMAIL, "pat@example.com", "123456", backend.confirmLogin("pat@example.com"))
            .subscribe { signedIn = true }
        // The flag is set only in the success callback, so an auth error leaves it false and check
        // throws.
        check(waitFor { signedIn })

        val (activity, sms) = openSmsSettings(userId)
        assertTrue(waitFor { sms.switch(ViewIds.swReceipts).isChecked }) // the zone's default
        sms.view!!.findViewById<android.view.View>(ViewIds.btnConfirm).performClick()
        // The first argument lists every text on screen as the failure message if the error never
        // appears.
        assertTrue(texts(activity).toString(), waitFor { "A mobile number is required for text messages." in texts(activity) })
        // A refused confirm must leave the controller attached and must not store receipts as
        // enabled.
        assertTrue(sms.isAttached)
        assertFalse(pref("sms_receipt_prefs") == "enabled")

        // With a mobile number typed, the number and the choices are stored and the screen closes.
        sms.view!!.findViewById<android.widget.EditText>(ViewIds.phoneNumberEditText).setText("9145550123")
        sms.view!!.findViewById<android.view.View>(ViewIds.btnConfirm).performClick()
        AccountScreens.await(activity, SessionDetailController::class.java)
        // The ten digits typed are expected back with a +1 prefix in the user's phone field.
        assertEquals("+19145550123", AppDriver.api("GET", "v1/parking/users/me").asJsonObject["phone"].asString)
        assertEquals("enabled", pref("sms_receipt_prefs"))
    }
}
