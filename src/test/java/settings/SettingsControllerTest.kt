package settings

import android.widget.TextView
import app.AppDriver
import app.account.AccountScreens
import app.resources.ViewIds
import app.ui.language.LanguageSelectionFragment
import backend.BackendServer
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkwhiteplains.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun languageRowShowsTheLanguageAndOpensItsChoice() {
        AppDriver.signIn(backend)
        // No screen links to the settings: it is pushed on a ControllerActivity's router.
        val activity = AccountScreens.open(AccountScreens.accountTab(), "Support")
        activity.router.pushController(RouterTransaction.with(SettingsController()))
        val settings = AccountScreens.await(activity, SettingsController::class.java)
        assertEquals("English", settings.view!!.findViewById<TextView>(ViewIds.choosedLanguageTextView).text.toString())
        settings.view!!.findViewById<android.view.View>(R.id.langStringContainer).performClick()
        AccountScreens.await(activity, LanguageSelectionFragment::class.java)
    }
}
