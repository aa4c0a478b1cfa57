/*
 * Checks which first screen OnBoardingActivity shows. With nothing stored it is the phone
 * get-started screen. Once an email is saved in userSettings it is email login. When launched with
 * skipToPin extras it is PIN entry. start follows the splash into onboarding, and the later
 * launches depend on the email stored through that first activity.
 */
package io.parking.core.ui.activities.onboarding

import android.content.Intent
import app.AppDriver
import app.auth.PinEntryController
import app.login.EmailLoginController
import app.login.GetStartedPhoneController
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

@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity
    @Test
    fun routesByStoredLoginMethodAndSkipsToPin() {
        val first = start()
        AppDriver.awaitTop<GetStartedPhoneController>(first.router)
        first.userSettings.setUserEmail("pat@example.com")
        // A fresh launch must pick up the email saved just above and open email login.
        AppDriver.awaitTop<EmailLoginController>(AppDriver.launch(OnBoardingActivity::class.java).router)
        // The extras name the auth method and login id for the PIN entry screen.
        val intent = Intent(first, OnBoardingActivity::class.java).putExtra("skipToPin", true)
            .putExtra("authMethod", "PHONE").putExtra("loginId", "+15550100")
        val skipped = AppDriver.launch(OnBoardingActivity::class.java, intent)
        AppDriver.awaitTop<PinEntryController>(skipped.router)
        // The backstack must hold exactly two controllers, with PIN entry on top.
        assertEquals(2, skipped.router.backstackSize)
    }
}
