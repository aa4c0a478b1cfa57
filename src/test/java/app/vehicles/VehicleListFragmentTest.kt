/*
 * Checks that the vehicle list shows each vehicle added on the backend for the signed-in user
 * before the screen opens, including the label of a row that has no nickname.
 */
package app.vehicles

import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vehicle.VehicleScreens

@RunWith(RobolectricTestRunner::class)
class VehicleListFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun listShowsSavedVehicles() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Work car", "US", "US-NY")
        backend.addVehicle(user, "XYZ9", null, "CA", "CA-ON")
        val activity = VehicleScreens.openVehicles()
        VehicleScreens.await(activity, VehicleListFragment::class.java)
        // A row without a nickname names the plate's jurisdiction instead.
        assertTrue(texts(activity).toString(),
            waitFor { texts(activity).containsAll(listOf("Work car", "ABC123", "Ontario, CA", "XYZ9")) })
    }
}
