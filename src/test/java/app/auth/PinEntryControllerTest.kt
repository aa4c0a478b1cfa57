/*
 * Walks the PIN step of onboarding in three cases: a new user creating a PIN, a wrong PIN followed
 * by a reset, and a reset refused after an automatic sign-in. Each test uses a fresh backend.
 * codeToPin carries onboarding from the phone number through the SMS code to PinEntryController
 * and returns its view. type enters digits there, and shows waits for a given text in a view. A
 * test passes when onboarding starts MainActivity.
 */
package app.auth

import app.AppDriver
import backend.BackendServer
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import login.LoginScreens.phoneToCode
import login.LoginScreens.start
import login.LoginScreens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import android.widget.TextView
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.widgets.LoadingButton
import android.content.Intent
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import io.parking.core.ui.activities.main.MainActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PinEntryControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun codeToPin(onboarding: OnBoardingActivity): View {
        // The code is the last one the backend sent to this number; !! fails the test if none was
        // sent.
        type(phoneToCode(onboarding), ViewIds.codeInput, backend.lastCode("+15550100")!!)
        return AppDriver.awaitTop<PinEntryController>(onboarding.router).view!!
    }

    /**
     * Waits for the TextView with id inside screen to show exactly text, and returns false on
     * timeout instead of throwing.
     */
    private fun shows(screen: View, id: Int, text: String) = AppDriver.waitFor { screen.findViewById<TextView>(id).text == text }

    @Test
    fun newUserCreatesPinTwiceAndOpensMain() {
        val onboarding = start()
        val pin = codeToPin(onboarding)
        type(pin, R.id.secure_input_field, "123456")
        assertTrue(shows(pin, R.id.page_title, onboarding.getString(R.string.page_title_confirm_pin)))
        type(pin, R.id.secure_input_field, "654321", tap = false)
        pin.findViewById<LoadingButton>(R.id.action_button).button!!.performClick()
        // A different second PIN keeps the confirm page with the mismatch error; the matching
        // entry after it finishes the creation.
        assertTrue(shows(pin, R.id.error_text, onboarding.getString(R.string.pin_match_error)))
        type(pin, R.id.secure_input_field, "123456", tap = false)
        assertTrue(AppDriver.starts(onboarding, MainActivity::class.java))
    }

    @Test
    fun wrongPinThenResetPinSignsIn() {
        // The user registered here does not have 000000 as a PIN, so the entry below is wrong.
        backend.addUser("+15550100", "123456")
        val onboarding = start()
        val pin = codeToPin(onboarding)
        type(pin, R.id.secure_input_field, "000000")
        assertTrue(shows(pin, R.id.error_text, onboarding.getString(R.string.wrong_pin)))
        pin.findViewById<View>(R.id.resetButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(shows(pin, R.id.page_title, onboarding.getString(R.string.reset_pin)))
        val action = pin.findViewById<LoadingButton>(R.id.action_button).button!!
        type(pin, R.id.secure_input_field, "654321", tap = false)
        action.performClick()
        assertTrue(shows(pin, R.id.page_title, onboarding.getString(R.string.page_title_confirm_pin)))
        // waitFor with a condition that never holds is a plain 1.5 s pause before the second
        // entry.
        AppDriver.waitFor(1500) { false }
        type(pin, R.id.secure_input_field, "654321", tap = false)
        action.performClick()
        assertTrue(AppDriver.starts(onboarding, MainActivity::class.java))
    }

    @Test
    fun resetAfterAutoLoginIsRefused() {
        backend.addUser("+15550100", "123456")
        start()
        // Opens onboarding straight at the PIN step for a known phone login, the way an automatic
        // sign-in does.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), OnBoardingActivity::class.java).putExtra("skipToPin", true)
            .putExtra("authMethod", "PHONE").putExtra("loginId", "+15550100")
        val onboarding = AppDriver.launch(OnBoardingActivity::class.java, intent)
        AppDriver.awaitTop<PinEntryController>(onboarding.router).view!!.findViewById<View>(R.id.resetButton).performClick()
        // The latest dialog is taken to be the one the reset button opened; its texts must include
        // the account-authentication error.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppDriver.texts(dialog.window!!.decorView).contains(onboarding.getString(R.string.error_account_authentication)))
    }
}
