/*
 * Tests the phone-number start of onboarding. A short local number is accepted, a code is issued
 * and the code screen opens. A number the backend refuses leaves the user on the phone screen with
 * an input error.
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
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import login.EnterCodeFragment
import org.junit.Assert.assertNotNull

@RunWith(RobolectricTestRunner::class)
class GetStartedPhoneControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity
    /**
     * Waits for the phone screen to top the router, types the number, presses continue, and
     * returns that screen's view so its error state can be read.
     */
    private fun submit(onboarding: OnBoardingActivity, number: String) =
        AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router).view!!.apply {
            findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).setText(number)
            findViewById<LoadingButton>(ViewIds.continueButton).button!!.performClick()
        }

    @Test
    fun phoneNumberGetsCodeAndOpensCodeEntry() {
        val onboarding = start()
        submit(onboarding, "5550100")
        AppDriver.awaitTop<EnterCodeFragment>(onboarding.router)
        // The seven typed digits are stored by the backend under +15550100, so a +1 country prefix
        // is added before the number is sent.
        assertNotNull(backend.lastCode("+15550100"))
    }

    @Test
    fun numberTheServerRefusesShowsInputError() {
        val onboarding = start()
        val layout = submit(onboarding, "12").findViewById<TextInputLayout>(ViewIds.phoneNumberInputLayout)
        assertTrue(AppDriver.waitFor { layout.error == onboarding.getString(R.string.invalid_phone_number) })
        // The phone controller must still be last on the back stack, so no code screen was pushed.
        assertTrue(onboarding.router.backstack.last().controller is GetStartedPhoneController)
    }
}
