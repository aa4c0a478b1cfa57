/*
 * Drives the vehicle form's state/province picker against a started backend. The test signs in,
 * opens the add-vehicle form through the vehicle list's toolbar action, and taps the state field
 * to reach the jurisdiction search. It then types queries and compares the visible rows, in order,
 * with exact expected lists. Picking a row must return its label to the form.
 */
package jurisdiction

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.resources.ViewIds
import app.vehicles.VehicleListFragment
import backend.BackendServer
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vehicle.AddVehicleController
import vehicle.VehicleScreens
import vehicle.VehicleScreens.await
import vehicle.VehicleScreens.clickRow
import vehicle.VehicleScreens.find

@RunWith(RobolectricTestRunner::class)
class JurisdictionSearchFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun searchFindsStatesByNameCodeOrCountry() {
        AppDriver.signIn(backend)
        val activity = VehicleScreens.openVehicles()
        await(activity, VehicleListFragment::class.java).find<MaterialToolbar>(ViewIds.toolbar)
            .menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        val form = await(activity, AddVehicleController::class.java)
        form.find<android.view.View>(ViewIds.stateProvince).performClick()
        val search = await(activity, JurisdictionSearchFragment::class.java)
        val term = search.find<TextView>(ViewIds.searchTerm)
        val rows = search.find<RecyclerView>(ViewIds.resultsList)
        // Sets the search text and waits until the rows equal the expected labels exactly and in
        // order; called with no labels, as for "zz", it checks for an empty list.
        fun shows(query: String, vararg expected: String): Boolean {
            term.text = query
            return waitFor { texts(rows) == expected.toList() }
        }
        // Case-insensitive substring of "Name (CODE), COUNTRY"; "US-CA" shows as "CA".
        assertTrue(texts(rows).toString(), shows("(ca)", "California (CA), US"))
        // ", CA" matches only the country part of each label, so the five Canadian rows show in
        // alphabetical order and California does not.
        assertTrue(texts(rows).toString(), shows(", CA", "Alberta (AB), CA", "British Columbia (BC), CA",
            "Nova Scotia (NS), CA", "Ontario (ON), CA", "Quebec (QC), CA"))
        assertTrue(shows("zz"))
        assertTrue(shows("new y", "New York (NY), US"))
        // Choosing a row must hand its full label back to the form's state/province text.
        clickRow(rows, "New York (NY), US")
        assertTrue(waitFor { form.find<TextView>(ViewIds.stateProvinceText).text.toString() == "New York (NY), US" })
    }
}
