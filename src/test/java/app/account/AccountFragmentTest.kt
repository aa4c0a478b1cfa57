/*
 * Checks that each row of the signed-in Account tab starts a ControllerActivity whose router holds
 * the expected screen. Each test gets a fresh backend replacement, started before it and stopped
 * after it. The test signs in, opens the Account tab and waits for the menu to fill. It then taps
 * each row in turn and compares the new activity's controller by simple class name.
 */
package app.account

import app.AppDriver
import app.AppDriver.waitFor
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun eachRowOpensItsScreenThroughControllerActivity() {
        AppDriver.signIn(backend)
        val pager = AccountScreens.accountTab()
        val screens = mapOf("Profile" to "ProfileController", "Parking history" to "HistoryFragment",
            "Payment" to "PaymentListFragment", "Vehicles" to "VehicleListFragment",
            "Support" to "SupportController", "Settings" to "SettingsController", "Resources" to "ResourcesFragment")
        // The settings turn the resources row on; it arrives after the six fixed rows.
        assertTrue(waitFor { AccountScreens.menu(pager).adapter!!.itemCount == 8 }) // a header and seven rows
        screens.forEach { (row, screen) ->
            val activity = AccountScreens.open(pager, row)
            // single() fails unless the back stack holds exactly one controller, and the row name
            // serves as the failure message.
            assertEquals(row, screen, activity.router.backstack.single().controller.javaClass.simpleName)
        }
    }
}
