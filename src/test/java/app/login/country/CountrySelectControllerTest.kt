/*
 * Checks the country picker reached from the phone screen. Tapping the country row opens
 * CountrySelectController. Choosing Canada returns to the phone screen with its field's iso set to
 * CA.
 */
package app.login.country

import android.view.View
import app.AppDriver
import app.login.GetStartedPhoneController
import app.resources.ViewIds
import backend.BackendServer
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.widgets.PhoneNumberEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountrySelectControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity
    @Test
    fun pickedCountryComesBackToPhoneLogin() {
        val onboarding = start()
        AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router).view!!.findViewById<View>(ViewIds.selectCountryLayout).performClick()
        val select = AppDriver.awaitTop<CountrySelectController>(onboarding.router)
        // clickText is retried inside waitFor until a row reading Canada has loaded and been
        // clicked.
        assertTrue(AppDriver.waitFor { AppDriver.clickText(select.view!!, "Canada") })
        // The phone screen must be on top again, so the picker closes after a choice.
        val phone = AppDriver.awaitTop<GetStartedPhoneController>(onboarding.router)
        assertEquals("CA", phone.view!!.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).iso)
    }
}
