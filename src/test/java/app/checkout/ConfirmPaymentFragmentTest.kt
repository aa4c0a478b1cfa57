/*
 * Runs the confirm-payment screen end to end in four cases: reaching it from the create-session
 * flow, applying a validation code, paying under a Turkish default locale, and a refused
 * validation code. Each test signs in to a fresh backend and adds a vehicle and a card. Most tests
 * build a quote through CheckoutScreens and open it directly. The first goes through EntryFragment
 * and the CreateSessionViewModel state until its session router shows the confirm screen. Results
 * are checked on screen through texts and at the server through quotes and active sessions.
 */
package app.checkout

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.sms.SmsPreferencesController
import com.google.android.material.textfield.TextInputLayout
import com.bluelinelabs.conductor.Controller
import backend.BackendServer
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
import org.robolectric.shadows.ShadowDialog
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConfirmPaymentFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun parkHereThenPayWithTheStoredCardStartsTheSession() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val card = backend.addCard(user, "4111111111111111", 12, 2040)
        // Opens the create-session flow directly through CONTROLLER_KEY, with no quote yet.
        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.CREATE_SESSION_CONTROLLER))
        // Set inside waitFor once the field exists, and read after it with !!.
        var zoneInput: EditText? = null
        val entry = AppDriver.awaitTop<EntryFragment>(activity.router)
        // typed once its scene has taken the field
        assertTrue(waitFor { activity.findViewById<EditText>(R.id.hiddenZoneText)?.also { zoneInput = it } != null && entry.zoneText === zoneInput })
        zoneInput!!.setText("101")
        // IME_ACTION_DONE submits the zone number as the keyboard's done key would.
        zoneInput!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The activity-scoped view model gives the flow's state; it is used to wait for the rate
        // step and to read the quote.
        val state = ViewModelProvider(activity).get(CreateSessionViewModel::class.java).viewStateLiveData
        // clickText repeats inside waitFor until the vehicle picker lists ABC123 and takes the
        // tap.
        assertTrue("vehicles: ${texts(activity)}", waitFor {
            activity.findViewById<VehiclePicker>(R.id.vehiclePicker)?.let { AppDriver.clickText(it, "ABC123") } == true
        })
        assertTrue("state: ${state.value}", waitFor { state.value?.screen == CreateSessionViewModel.Screen.ENTER_RATE })
        activity.findViewById<LoadingButton>(R.id.parkButton).button!!.performClick()

        // The confirm screen is pushed onto the entry's own session router, not the activity's,
        // and a size of one there means it is showing.
        assertTrue("state: ${state.value}", waitFor { entry.sessionRouter?.backstackSize == 1 })
        val screen = CheckoutScreens.awaitReady(entry.sessionRouter!!)
        // The quote held in the state is read again from the server so CheckoutScreens.total can
        // format its total.
        val quote = state.value!!.quote!!
        assertTrue(texts(screen.view!!).toString(), texts(screen.view!!).any { CheckoutScreens.total(
            AppDriver.api("GET", "v1/parking/quotes/${quote.id}").asJsonObject) in it })
        CheckoutScreens.pay(screen)

        // Paid: the app goes on to the text-message choices for the new session (the zone offers them).
        AppDriver.awaitTop<SmsPreferencesController>(activity.router)
        // single() also checks that paying made exactly one active session.
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.single().asJsonObject
        assertEquals("101", session["zone"].asJsonObject["number"].asString)
        assertEquals(card, session["card"].asJsonObject["id"].asLong)
    }

    @Test
    fun validationCodeLowersTheTotalWhichStaysWhenTheCardIsPickedAgainAndIsCharged() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4111111111111111", 12, 2040)
        // Adds a code named LIBRARY on the backend; the dialog types it in lower case below, and
        // the test expects it to be accepted.
        backend.addValidationCode("LIBRARY", 50.0, 0.0)
        val quote = CheckoutScreens.quote(CheckoutScreens.zoneId("101"), vehicle, 120)
        val (activity, screen) = CheckoutScreens.open(quote)
        assertTrue(texts(screen.view!!).any { CheckoutScreens.total(quote) in it })

        // Opens the validation-code dialog, which is then taken as the latest dialog.
        screen.view!!.findViewById<android.view.View>(R.id.sendPostButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.validationCodeEditText).setText("library")
        dialog.findViewById<Button>(R.id.buttonConfirm).performClick()

        fun validated() = AppDriver.api("GET", "v1/parking/quotes/${quote["id"]}").asJsonObject
        // Validation is read at the server: the quote's validation_code becomes non-null.
        assertTrue(waitFor { !validated()["validation_code"].isJsonNull })
        val total = CheckoutScreens.total(validated())
        // The validated total must differ from the original so the checks below can tell the two
        // apart, for example 4.00 against 2.00.
        assertTrue(total != CheckoutScreens.total(quote))
        assertTrue("shows ${texts(activity)}", waitFor { texts(screen.view!!).any { total in it } })

        // the stored card picked again: the checkout keeps the validated quote, and pays its total
        screen.view!!.findViewById<android.view.View>(R.id.payment_selector).performClick()
        // Picking the card again from the method list, found by the text 1111, must not replace
        // the validated quote.
        assertTrue(waitFor { (AppDriver.awaitTop<Controller>(activity.router) as? PaymentMethodFragment)?.view?.let { AppDriver.clickText(it, "1111") } == true })
        val again = CheckoutScreens.awaitReady(activity.router)
        assertTrue("shows ${texts(activity)}", waitFor { texts(again.view!!).any { total in it } })
        CheckoutScreens.pay(again)
        assertTrue("shows ${texts(activity)}", waitFor { !AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.isEmpty })
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.single().asJsonObject
        // The charged total, formatted the same way as total, equals the validated one.
        assertEquals(total, String.format("%.2f", session["total"].asDouble))
    }

    @Test
    fun onATurkishDeviceTheFeesAndTheStoredCardShowAndPay() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4111111111111111", 12, 2040)
        val quote = CheckoutScreens.quote(CheckoutScreens.zoneId("101"), vehicle, 60)
        // fee and card types come in lower case ("convenience", "visa"); upper-cased the Turkish way they name no type
        val default = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            // open runs after the switch so the screen is built under tr-TR; the quote was made
            // before it.
            val (activity, screen) = CheckoutScreens.open(quote)
            screen.view!!.findViewById<android.view.View>(R.id.payment_selector).performClick()
            assertTrue(waitFor { (AppDriver.awaitTop<Controller>(activity.router) as? PaymentMethodFragment)?.view?.let { AppDriver.clickText(it, "1111") } == true })
            CheckoutScreens.pay(CheckoutScreens.awaitReady(activity.router))
            assertTrue("shows ${texts(activity)}", waitFor { !AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.isEmpty })
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun wrongValidationCodeShowsItsErrorAndKeepsTheQuote() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4111111111111111", 12, 2040)
        val quote = CheckoutScreens.quote(CheckoutScreens.zoneId("101"), vehicle, 120)
        val (activity, screen) = CheckoutScreens.open(quote)
        screen.view!!.findViewById<android.view.View>(R.id.sendPostButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.validationCodeEditText).setText("NOSUCHCODE")
        dialog.findViewById<Button>(R.id.buttonConfirm).performClick()

        val layout = dialog.findViewById<TextInputLayout>(R.id.validationTextInputLayout)
        // The error is set on the dialog's input layout and compared with the app's string.
        assertTrue(waitFor { layout.error == activity.getString(R.string.error_invalid_validation_code) })
        // The view model still holds the original quote id, so a refused code leaves the quote in
        // place.
        assertEquals(quote["id"].asLong, ViewModelProvider(activity).get(SessionPaymentViewModel::class.java).quote.value?.id)
        // The dialog stays open, and the screen still shows the total from before validation.
        assertTrue(dialog.isShowing && texts(screen.view!!).any { CheckoutScreens.total(quote) in it })
    }
}
