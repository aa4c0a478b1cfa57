/*
 * Drives the vehicle list and its add/edit form against a started backend. Helpers open the form
 * from the list toolbar, choose a state through the jurisdiction search, save, and wait for texts
 * on the list. One test adds two vehicles, gives one a nickname and deletes the other. The other
 * test checks that an empty plate shows a field error, and that a plate the account already has is
 * refused, leaving one vehicle on the server.
 */
package vehicle

import android.widget.TextView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.resources.ViewIds
import app.vehicles.VehicleListFragment
import backend.BackendServer
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import jurisdiction.JurisdictionSearchFragment
import vehicle.VehicleScreens.await
import vehicle.VehicleScreens.clickRow
import vehicle.VehicleScreens.find

@RunWith(RobolectricTestRunner::class)
class AddVehicleControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Waits for the list screen, runs the toolbar's add action as a menu selection, then waits for
     * the form.
     */
    private fun openForm(activity: ControllerActivity): AddVehicleController {
        val list = await(activity, VehicleListFragment::class.java)
        list.find<MaterialToolbar>(ViewIds.toolbar).menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        return await(activity, AddVehicleController::class.java)
    }

    /**
     * Opens the search from the form's state field, types the query and clicks the row with that
     * exact label. It then waits until the form shows the label, so later steps run with the state
     * chosen.
     */
    private fun chooseState(activity: ControllerActivity, form: AddVehicleController, query: String, row: String) {
        form.find<android.view.View>(ViewIds.stateProvince).performClick()
        val search = await(activity, JurisdictionSearchFragment::class.java)
        search.find<TextView>(ViewIds.searchTerm).text = query
        clickRow(search.find(ViewIds.resultsList), row)
        assertTrue(waitFor { form.find<TextView>(ViewIds.stateProvinceText).text.toString() == row })
    }

    /**
     * Clicks the button inside the LoadingButton; the !! fails the test if there is none.
     */
    private fun save(form: AddVehicleController) = form.find<LoadingButton>(ViewIds.saveButton).button!!.performClick()

    /**
     * Waits for the list screen, then for every given text anywhere in the activity, and returns
     * the waitFor result for the caller to assert.
     */
    private fun showsOnList(activity: ControllerActivity, vararg shown: String) =
        await(activity, VehicleListFragment::class.java).let { waitFor { texts(activity).containsAll(shown.toList()) } }

    @Test
    fun addRenameAndDeleteVehicles() {
        AppDriver.signIn(backend)
        val activity = VehicleScreens.openVehicles()
        // Each plate gets its own form. The query is label.substring(2, 6), so "New York (NY), US"
        // searches "w Yo" and "Ontario (ON), CA" searches "tari".
        for ((plate, state) in listOf("ABC123" to "New York (NY), US", "XYZ9" to "Ontario (ON), CA")) {
            val form = openForm(activity)
            form.find<TextView>(ViewIds.licensePlateEditText).text = plate
            chooseState(activity, form, state.substring(2, 6), state)
            save(form)
            assertTrue(showsOnList(activity, plate))
        }
        // Clicking an existing vehicle must open the same form filled with its plate for editing.
        clickRow(await(activity, VehicleListFragment::class.java).find(ViewIds.vehicleList), "ABC123")
        var form = await(activity, AddVehicleController::class.java)
        assertTrue(waitFor { form.find<TextView>(ViewIds.licensePlateEditText).text.toString() == "ABC123" })
        form.find<TextView>(ViewIds.nicknameEditText).text = "Work car"
        save(form)
        // After the edit, the list must show both the nickname and the plate.
        assertTrue(showsOnList(activity, "Work car", "ABC123"))

        clickRow(await(activity, VehicleListFragment::class.java).find(ViewIds.vehicleList), "XYZ9")
        form = await(activity, AddVehicleController::class.java)
        // Deleting from the edit form must keep the other vehicle and remove every XYZ9 text from
        // the activity.
        form.find<LoadingButton>(ViewIds.deleteButton).button!!.performClick()
        assertTrue(showsOnList(activity, "Work car") && waitFor { "XYZ9" !in texts(activity) })
    }

    @Test
    fun emptyPlateAndDuplicatePlateAreRefused() {
        val user = AppDriver.signIn(backend)
        // The account owns ABC123 before the form opens.
        backend.addVehicle(user, "ABC123", null, "US", "US-NY")
        val activity = VehicleScreens.openVehicles()
        val form = openForm(activity)
        chooseState(activity, form, "New Y", "New York (NY), US")
        save(form)
        // Saving with no plate must put the empty-plate error on the plate's input layout.
        assertEquals(activity.getString(R.string.error_license_plate_empty),
            form.find<TextInputLayout>(ViewIds.licensePlateInputLayout).error?.toString())
        form.find<TextView>(ViewIds.licensePlateEditText).text = "ABC123"
        waitFor(1_500) { false } // the save button takes one click a second
        save(form)
        // A plate the account already has must show the update-failed text, and the server must
        // still list one vehicle.
        assertTrue(waitFor { texts(activity).contains(activity.getString(R.string.vehicle_update_failed)) })
        assertEquals(1, AppDriver.api("GET", "v1/parking/users/me/vehicles").asJsonArray.size())
    }
}
