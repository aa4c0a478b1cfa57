/*
 * Takes an existing e-mail user through onboarding sign-in against the local backend. An address
 * without @ must be refused on the screen, with no code issued for it. A valid address then leads
 * through the code screen and the PIN screen to MainActivity. Each screen is awaited as the top of
 * the onboarding router before its views are touched.
 */
package app.login

import app.AppDriver
import backend.BackendServer
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import android.widget.EditText
import app.auth.PinEntryController
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.widgets.LoadingButton
import login.EnterCodeFragment
import org.junit.Assert.assertNull

@RunWith(RobolectricTestRunner::class)
class EmailLoginControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * With no one signed in, following the splash screen must land on OnBoardingActivity; the cast
     * throws otherwise.
     */
    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity
    @Test
    fun existingUserSignsInByEmailWithPin() {
        backend.addUser("pat@example.com", "123456")
        val onboarding = start()
        AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router).view!!.findViewById<View>(ViewIds.emailLoginButton).performClick()
        val email = AppDriver.awaitTop<EmailLoginController>(onboarding.router).view!!
        val field = email.findViewById<EditText>(ViewIds.emailEditText)
        val submit = email.findViewById<LoadingButton>(ViewIds.continueButton).button!!
        // An address without @ must put the invalid-email error on the field's layout, and the
        // assertNull below shows that no code was issued for it.
        field.setText("pat.example.com")
        submit.performClick()
        val layout = email.findViewById<TextInputLayout>(ViewIds.emailInputLayout)
        assertTrue(AppDriver.waitFor { layout.error == onboarding.getString(R.string.error_invalid_email) })
        assertNull(backend.lastCode("pat.example.com"))

        field.setText("pat@example.com")
        submit.performClick()
        AppDriver.awaitTop<EnterCodeFragment>(onboarding.router).view!!.findViewById<EditText>(ViewIds.codeInput).run {
            // Focus is reported through the field's own listener before the text is set, the same
            // order a user's tap and typing would give.
            onFocusChangeListener.onFocusChange(this, true)
            // The code is whatever the backend last issued for this address, so the test never
            // depends on its value.
            setText(backend.lastCode("pat@example.com"))
        }
        AppDriver.awaitTop<PinEntryController>(onboarding.router).view!!.findViewById<EditText>(R.id.secure_input_field).run {
            onFocusChangeListener.onFocusChange(this, true)
            // The PIN given to addUser when the user was created.
            setText("123456")
        }
        // Entering the right PIN must end onboarding by starting MainActivity.
        assertTrue(AppDriver.starts(onboarding, MainActivity::class.java))
    }
}
