package login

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
import android.widget.TextView
import app.login.GetStartedPhoneController
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText

@RunWith(RobolectricTestRunner::class)
class EnterCodeFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity

    /** Taps the hidden input of a code or PIN screen (as a person does before typing) and types [text]. */
    private fun type(screen: View, id: Int, text: String, tap: Boolean = true) = screen.findViewById<EditText>(id).run {
        if (tap) onFocusChangeListener.onFocusChange(this, true)
        setText(text)
    }

    private fun phoneToCode(onboarding: OnBoardingActivity): View {
        AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router).view!!.apply {
            findViewById<PhoneNumberEditText>(ViewIds.f2).setText("5550100")
            findViewById<LoadingButton>(ViewIds.a).button!!.performClick()
        }
        return AppDriver.awaitTop<EnterCodeFragment>(onboarding.router).view!!
    }

    @Test
    fun shortAndWrongCodesShowErrors() {
        val onboarding = start()
        val screen = phoneToCode(onboarding)
        val error = screen.findViewById<TextView>(ViewIds.errorText)
        type(screen, ViewIds.codeInput, "123")
        screen.findViewById<LoadingButton>(ViewIds.verifyButton).button!!.performClick()
        assertTrue(AppDriver.waitFor { error.text == onboarding.getString(R.string.invalid_code, 6) })
        val wrong = if (backend.lastCode("+15550100") == "111111") "222222" else "111111"
        type(screen, ViewIds.codeInput, wrong, tap = false)
        assertTrue(AppDriver.waitFor { error.text == onboarding.getString(R.string.error_invalid_code) })
        assertTrue(onboarding.router.backstack.last().controller is EnterCodeFragment)
    }
}
