package legal

import app.AppDriver
import app.resources.ViewIds
import backend.BackendServer
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentAcceptFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun newTermsAreAcceptedBeforeHome() {
        // published after the account accepted the first edition, before the app logs in and asks what is unaccepted
        var edition = ""
        val userId = AppDriver.signIn(backend) { edition = backend.publishDocument("Terms of Service", "Terms of Service, second edition") }
        val splash = AppDriver.launch(SplashActivity::class.java)
        check(AppDriver.waitFor { shadowOf(splash).peekNextStartedActivity() != null })
        AppDriver.waitFor(2_000) { false } // the splash's refresh of the unaccepted documents lands
        val main = AppDriver.follow(AppDriver.follow(splash)) as MainActivity // by way of onboarding
        val terms = AppDriver.awaitTop<DocumentAcceptFragment>(main.router)
        assertTrue(AppDriver.waitFor { terms.view!!.findViewById<LoadingButton>(ViewIds.acceptButton)?.button != null })
        assertTrue(AppDriver.waitFor { terms.viewModel.documents.any { it.id == edition } }) // the screen holds the new edition
        terms.view!!.findViewById<LoadingButton>(ViewIds.acceptButton).button!!.performClick()
        AppDriver.follow(main)
        // the app takes the acceptance in (clears its terms flag) once the server has answered
        val settings = UserSettingsProvider(main.getSharedPreferences(main.packageName + "_preferences", 0))
        assertTrue(AppDriver.waitFor { AppDriver.api("GET", "v1/parking/users/acceptance").asJsonArray.size() == 0 && !settings.getTermsUpdated(userId) })
        assertTrue(AppDriver.starts(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java))
    }
}
