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

    @Test
    fun typedZoneNumberFindsTheZoneAndOffersTheUsersVehicle() {
        val user = AppDriver.signIn(backend)
        backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val intent = Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra(CONTROLLER_KEY, ControllerType.CREATE_SESSION_CONTROLLER)
        val activity = AppDriver.launch(ControllerActivity::class.java, intent)
        var zoneInput: EditText? = null
        assertTrue("no zone input; shows ${AppDriver.texts(activity)}",
            AppDriver.waitFor { activity.findViewById<EditText>(R.id.hiddenZoneText)?.also { zoneInput = it } != null })
        zoneInput!!.setText("101")
        zoneInput!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val viewModel = ViewModelProvider(activity).get(CreateSessionViewModel::class.java)
        assertTrue("state: ${viewModel.viewStateLiveData.value}", AppDriver.waitFor {
            val state = viewModel.viewStateLiveData.value
            state?.selectedZone?.number == "101" && state?.vehicles?.any { it.licensePlateNumber == "ABC123" } == true
        })
    }
}
