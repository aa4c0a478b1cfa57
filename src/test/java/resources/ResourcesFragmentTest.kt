/*
 * Checks the Resources screen under the Account tab against a started backend. Its list must show
 * five titles in a fixed order, and three of them, when clicked, must start a view intent for a
 * page under the backend's base URL. A second test turns show_resources off and counts the account
 * menu's items once its view model stops pending.
 */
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
    fun eachLinkOpensItsPage() {
        AppDriver.signIn(backend)
        val activity = AccountScreens.open(AccountScreens.accountTab(), "Resources")
        val screen = AccountScreens.await(activity, ResourcesFragment::class.java)
        val list = screen.view!!.findViewById<RecyclerView>(ViewIds.recyclerView)
        assertTrue(texts(list).toString(), waitFor {
            texts(list) == listOf("Help", "How to park", "Parking rules", "City", "Permits")
        })
        // Help and City are listed but not clicked. Each clicked title must start ACTION_VIEW on
        // baseUrl + pages/<name>.html.
        for ((title, page) in listOf("How to park" to "how-to-park", "Parking rules" to "parking-rules", "Permits" to "permits")) {
            AccountScreens.click(list, title)
            // nextStartedActivity takes the intent off Robolectric's queue, so each round reads
            // only the one its own click started.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(backend.baseUrl() + "pages/$page.html", opened.dataString)
        }
    }

    @Test
    fun resourcesRowOnlyWhenSettingsShowResources() {
        backend.setSetting("show_resources", false)
        AppDriver.signIn(backend)
        val pager = AccountScreens.accountTab()
        val account = pager.supportFragmentManager.fragments.filterIsInstance<app.account.AccountFragment>().single()
        assertTrue(waitFor { account.viewModel.pending == false })
        // With show_resources false the menu must hold exactly 7 items, so no Resources row.
        assertEquals(7, AccountScreens.menu(pager).adapter!!.itemCount) // a header and six rows
    }
}
