/*
 * Checks the language picker that opens from Settings: which row is checked, and what label
 * Settings shows after a choice. languages opens the picker from an attached SettingsController
 * and waits until its list shows exactly three rows. checked collects the text of the checked
 * rows. The test opens Settings three times from the same account tab, so each choice is read back
 * on a fresh screen.
 */
package app.ui.language

import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.resources.ViewIds
import backend.BackendServer
import io.parking.core.ui.activities.controller.ControllerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.SettingsController

@RunWith(RobolectricTestRunner::class)
class LanguageSelectionFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    private fun languages(activity: ControllerActivity): RecyclerView {
        AccountScreens.await(activity, SettingsController::class.java).view!!
            .findViewById<android.view.View>(com.passportparking.mobile.parkwhiteplains.R.id.langStringContainer).performClick()
        val list = AccountScreens.await(activity, LanguageSelectionFragment::class.java).view!!
            .findViewById<RecyclerView>(ViewIds.languageList)
        // Any count other than three fails, with the list's visible texts as the message.
        check(waitFor { list.childCount == 3 }) { texts(list).toString() }
        return list
    }

    /**
     * Reads only rows that are laid out as children, and casts each one, so every row must be a
     * CheckedTextView.
     */
    private fun checked(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it) as CheckedTextView }.filter { it.isChecked }.map { it.text.toString() }

    @Test
    fun listChecksTheStoredLanguageElseTheDevicesOne() {
        AppDriver.signIn(backend)
        val pager = AccountScreens.accountTab()
        assertEquals(listOf("English"), checked(languages(AccountScreens.open(pager, "Settings"))))
        // The choice made on this screen must appear as the checked row the next time Settings
        // opens the picker.
        AccountScreens.click(languages(AccountScreens.open(pager, "Settings")), "Français")
        val activity = AccountScreens.open(pager, "Settings")
        assertEquals(listOf("Français"), checked(languages(activity)))
        // Popping the picker returns to Settings, whose label must now name the chosen language.
        activity.router.popCurrentController()
        val settings = AccountScreens.await(activity, SettingsController::class.java)
        assertEquals("Français", settings.view!!.findViewById<TextView>(ViewIds.choosedLanguageTextView).text.toString())
    }
}
