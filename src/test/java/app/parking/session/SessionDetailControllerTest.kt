/*
 * Runs the session detail screen against the local backend for a 60-minute session in zone 501. It
 * checks the zone and the times shown, then applies a wrong and then a right validation code. It
 * stops the session and mails a receipt to an address typed into a prompt. Dialogs are taken from
 * Robolectric's latest dialog, and their text field is found by searching the dialog's view tree.
 * The backend's state is read back through AppDriver.api after each step.
 */
package app.parking.session

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import backend.BackendServer
import backend.BackendServer.RateBlock
import io.parking.core.data.Status
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SessionDetailControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /** A time as the screen shows it, in the zone's time zone. */
    private fun shown(time: String): String = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US)
        .format(OffsetDateTime.parse(time).atZoneSameInstant(ZoneId.of("America/New_York")))

    /**
     * Waits until the newest dialog is showing and returns it; check throws if none shows in time,
     * and the cast throws if it is not an AlertDialog.
     */
    private fun dialog(): AlertDialog {
        check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first search that returns the first EditText, checking a view before its children and
     * children in index order; null when the tree holds none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    @Test
    fun showsZoneAndTimesStopsParkingAndMailsReceiptToTheAddressGiven() {
        val userId = AppDriver.signIn(backend)
        val zone = backend.addZone("501", "Elm Lot", "single", 41.03, -73.76, RateBlock("Hourly", "variable", 120, 60, 2.00))
        val id = AppDriver.park(zone, 60)
        // Opens the detail controller directly by intent with the session id, with the v3
        // rate-picker flag off.
        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.SESSION_DETAIL_CONTROLLER)
                .putExtra("SESSION_ID", id).putExtra("IS_APP_USING_V3_RATEPICKER", false))
        val detail = AccountScreens.await(activity, SessionDetailController::class.java)
        // The session as the backend stores it supplies the expected times and the starting total
        // that the validation must lower.
        val session = AppDriver.api("GET", "v1/parking/sessions/$id").asJsonObject
        // The zone's number after the location phrase of the settings, and the times in the zone's time zone.
        val expected = listOf(shown(session["start_time"].asString), shown(session["end_time"].asString))
        assertTrue(waitFor { texts(activity).containsAll(expected) && texts(activity).any { it.endsWith(" 501") } })

        // A wrong validation code shows its error; the right one after it still reaches the session and halves its total.
        val state = ViewModelProvider(activity)[SessionViewModel::class.java].getViewState()
        // Each pair is a code and the check that proves its outcome: the invalid-code error text
        // for WRONG, the validated toast for HALFOFF; both go through the same dialog steps.
        for ((code, shown) in listOf("WRONG" to { texts(activity).contains(activity.getString(R.string.error_invalid_validation_code)) },
                "HALFOFF" to { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.code_validated) })) {
            detail.view!!.findViewById<View>(R.id.addValidationButton).performClick()
            val ask = dialog()
            editText(ask.window!!.decorView)!!.setText(code)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(waitFor(done = shown))
            // Each round waits for the reloaded session to reach SUCCESS before the next click on
            // the add-validation button.
            assertTrue(waitFor { state.value?.session?.peekContent()?.status == Status.SUCCESS }) // the session is loaded again
        }
        // Only a drop below the starting total is checked, not the exact half.
        assertTrue(waitFor { AppDriver.api("GET", "v1/parking/sessions/$id").asJsonObject["total"].asDouble < session["total"].asDouble })

        // Stop parking, once confirmed, ends the session on the backend; a stopped session has no stop button.
        detail.view!!.findViewById<View>(R.id.stopParkingButton).performClick()
        // The stop takes effect only through the confirm dialog's positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An empty list of active sessions shows the backend ended the session.
        assertTrue(waitFor { AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.isEmpty })
        // The stop button must become GONE, not merely invisible or disabled.
        assertTrue(waitFor { detail.view!!.findViewById<View>(R.id.stopParkingButton).visibility == View.GONE })
        assertEquals("Your parking session was stopped.", ShadowToast.getTextOfLatestToast())

        // The phone user has no e-mail: the receipt asks for one, stores it and sends the receipt there.
        detail.view!!.findViewById<View>(R.id.emailReceiptButton).performClick()
        val ask = dialog()
        editText(ask.window!!.decorView)!!.setText("pat@example.com")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Exactly one receipt must be sent for this user and session.
        assertTrue(waitFor { backend.receiptsSent(userId, id) == 1 })
        // The address entered in the prompt is saved to the user's profile, as read back from
        // users/me.
        assertEquals("pat@example.com", AppDriver.api("GET", "v1/parking/users/me").asJsonObject["email"].asString)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Your receipt was sent." })
    }
}
