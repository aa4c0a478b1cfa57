package parking.reducer

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.AppDriver
import backend.BackendServer
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    /** Opens the create-session screen and types [zone] into its zone input. */
    private fun enterZone(zone: String): ControllerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra(CONTROLLER_KEY, ControllerType.CREATE_SESSION_CONTROLLER)
        val activity = AppDriver.launch(ControllerActivity::class.java, intent)
        type(activity, R.id.hiddenZoneText, zone)
        return activity
    }

    private fun type(activity: ControllerActivity, input: Int, text: String) {
        var field: EditText? = null
        val entry = AppDriver.awaitTop<EntryFragment>(activity.router)
        assertTrue("no input; shows ${AppDriver.texts(activity)}", AppDriver.waitFor {
            activity.findViewById<EditText>(input)?.also { field = it } != null &&
                (input != R.id.hiddenZoneText || entry.zoneText === field) // its scene has taken the field
        })
        field!!.setText(text)
        field!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun typedZoneNumberFindsTheZoneAndOffersTheUsersVehicle() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val activity = enterZone("101")
        val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
        assertTrue("state: ${viewModel.viewStateLiveData.value}", AppDriver.waitFor {
            val state = viewModel.viewStateLiveData.value
            state?.selectedZone?.number == "101" && state?.vehicles?.any { it.licensePlateNumber == "ABC123" } == true
        })
    }

    @Test
    fun typedSpaceOfASpaceZoneIsCheckedAndReachesTheRate() {
        AppDriver.signIn(backend)
        val activity = enterZone("102")
        val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
        assertTrue(AppDriver.waitFor { viewModel.viewStateLiveData.value?.screen == CreateSessionViewModel.Screen.ENTER_SPACE })
        type(activity, R.id.hiddenSpaceText, "007")
        assertTrue("state: ${viewModel.viewStateLiveData.value}", AppDriver.waitFor {
            val state = viewModel.viewStateLiveData.value
            state?.screen == CreateSessionViewModel.Screen.ENTER_RATE && state.selectedSpace?.number == "7" && state.rate != null
        })
    }

    @Test
    fun emptyOrUnknownZoneNumberShowsThatTheZoneDoesNotExist() {
        AppDriver.signIn(backend)
        val missing = RuntimeEnvironment.getApplication().getString(R.string.error_zone_does_not_exist)
        for (zone in listOf("", "999")) {
            val activity = enterZone(zone)
            val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
            assertTrue("'$zone' shows ${AppDriver.texts(activity)}", AppDriver.waitFor { missing in AppDriver.texts(activity) })
            assertTrue(viewModel.viewStateLiveData.value?.selectedZone == null)
        }
    }
}
