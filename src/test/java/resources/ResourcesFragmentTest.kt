package resources

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.resources.ViewIds
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcesFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun resourcesRowOnlyWhenSettingsShowResources() {
        backend.setSetting("show_resources", false)
        AppDriver.signIn(backend)
        val menu = AccountScreens.menu(AccountScreens.accountTab())
        assertTrue(waitFor { "Support" in texts(menu) })
        assertFalse(waitFor(2000) { "Resources" in texts(menu) })
    }
}
