package app.auth

import android.content.Intent
import android.view.View
import app.AppDriver
import backend.BackendServer
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    private fun start() = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity

    @Test
    fun resetAfterAutoLoginIsRefused() {
        backend.addUser("+15550100", "123456")
        start()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), OnBoardingActivity::class.java).putExtra("skipToPin", true)
            .putExtra("authMethod", "PHONE").putExtra("loginId", "+15550100")
        val onboarding = AppDriver.launch(OnBoardingActivity::class.java, intent)
        AppDriver.awaitTop<PinEntryController>(onboarding.router).view!!.findViewById<View>(R.id.resetButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppDriver.texts(dialog.window!!.decorView).contains(onboarding.getString(R.string.error_account_authentication)))
    }
}
