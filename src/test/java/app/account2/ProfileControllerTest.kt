/*
 * Drives the Profile screen of the Account tab against the backend replacement: editing names and
 * e-mail, signing out, deleting the account, and e-mail checks. Each test signs in, opens the
 * Account tab and reaches ProfileController through openProfile. save types an e-mail and taps the
 * save button. Results are checked on screen through texts and at the server through me, which
 * reads the signed-in user's record. Actions that need confirming go through confirm, which taps
 * the positive button of the newest dialog.
 */
package app.account2

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.resources.ViewIds
import backend.BackendServer
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun openProfile(pager: PagerActivity): Pair<ControllerActivity, ProfileController> {
        val activity = AccountScreens.open(pager, "Profile")
        val profile = AccountScreens.await(activity, ProfileController::class.java)
        check(waitFor { profile.field(ViewIds.phoneNumberInput).isEnabled.not() }) // the user is bound
        return activity to profile
    }

    /**
     * Throws if the controller has no view, so call it only after await has seen the view
     * attached.
     */
    private fun ProfileController.field(id: Int): EditText = view!!.findViewById(id)

    private fun ProfileController.save(email: String) {
        field(ViewIds.emailInput).setText(email)
        waitFor(1100) { false } // the save button takes one click a second
        view!!.findViewById<LoadingButton>(ViewIds.saveButton).button!!.performClick()
    }

    /**
     * Goes through AppDriver.api with no body; asJsonObject throws if the answer is not a JSON
     * object.
     */
    private fun me() = AppDriver.api("GET", "v1/parking/users/me").asJsonObject

    /**
     * The dialog is whatever ShadowDialog saw last, so it must be the one action opened; the cast
     * needs the AndroidX AlertDialog, and a framework dialog would make it throw.
     */
    private fun confirm(activity: ControllerActivity, action: () -> Unit) {
        action()
        check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun editedNamesAndEmailShowAfterRestartThenSignOutLandsOnLogin() {
        AppDriver.signIn(backend)
        val pager = AccountScreens.accountTab()
        val (activity, profile) = openProfile(pager)
        profile.field(ViewIds.firstNameInput).setText("Pat")
        profile.field(ViewIds.lastNameInput).setText("Lane")
        profile.save("pat@example.com")
        assertTrue(texts(activity).toString(), waitFor { "Your profile was saved." in texts(activity) })
        // Checked at the server as well as on screen: the saved last name reached the user record.
        assertEquals("Lane", me()["last_name"].asString)

        // A second tap on the row opens a new ControllerActivity, so the values it shows come from
        // loading and not from the first form.
        val (again, reopened) = openProfile(pager)
        assertTrue(waitFor { reopened.field(ViewIds.emailInput).text.toString() == "pat@example.com" })
        assertEquals("Lane", reopened.field(ViewIds.lastNameInput).text.toString())

        confirm(again) {
            again.findViewById<MaterialToolbar>(ViewIds.toolbar).menu.performIdentifierAction(R.id.action_sign_out, 0)
        }
        assertTrue(AppDriver.follow(again) is OnBoardingActivity)
    }

    @Test
    fun deletedAccountLandsOnLoginAndItsTokenIsRefused() {
        AppDriver.signIn(backend)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The token is stored as JSON in the default shared preferences under id_token, and Gson
        // turns it into a Token. It is kept so the server can be called with it after the account
        // is gone.
        val stored = app.getSharedPreferences(app.packageName + "_preferences", 0).getString("id_token", null)
        val token = com.google.gson.Gson().fromJson(stored, io.parking.core.data.auth.Token::class.java).value
        val (activity, profile) = openProfile(AccountScreens.accountTab())
        confirm(activity) { profile.view!!.findViewById<android.view.View>(ViewIds.removeAccountButton).performClick() }
        assertTrue(AppDriver.follow(activity) is OnBoardingActivity)
        val request = Request.Builder().url(backend.baseUrl() + "v1/parking/users/me")
            .header("Authorization", "Bearer $token").build()
        // Either refusal status passes; any other status, 200 included, fails with the code as the
        // message.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.code.toString(), it.code == 401 || it.code == 403) }
    }

    @Test
    fun formRefusesInvalidEmailAndKeepsPhoneFixed() {
        AppDriver.signIn(backend)
        // Another user already holds this e-mail on the backend, so saving it below must be
        // refused by the server.
        backend.addUser("taken@example.com", "123456")
        val (activity, profile) = openProfile(AccountScreens.accountTab())
        // Phone users cannot edit their number.
        assertFalse(profile.field(ViewIds.phoneNumberInput).isEnabled)
        profile.save("not-an-email")
        assertTrue(waitFor { "Please enter a valid email address." in texts(activity) })
        // An e-mail another user holds is refused by the server: nothing is saved.
        profile.save("taken@example.com")
        // A negative check: waitFor must use up its three seconds without the saved message
        // appearing.
        assertFalse(waitFor(3000) { "Your profile was saved." in texts(activity) })
        // A missing email and a JSON-null email both count as nothing saved.
        assertTrue(me()["email"]?.isJsonNull ?: true)
        // An empty e-mail is allowed.
        profile.save("")
        assertTrue(waitFor { "Your profile was saved." in texts(activity) })
    }
}
