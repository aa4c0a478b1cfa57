/*
 * Walks the language setting through the Account tab. The Settings screen must first show English,
 * and its language row opens a list of three languages. Picking Español must change the text of
 * screens built afterwards. The account tab is opened again so its menu and Settings screen are
 * created after the change.
 */
package settings

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.resources.ViewIds
import app.ui.language.LanguageSelectionFragment
import backend.BackendServer
import com.passportparking.mobile.parkwhiteplains.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun settingsRowShowsTheLanguageAndItsRowChangesIt() {
        AppDriver.signIn(backend)
        val activity = AccountScreens.open(AccountScreens.accountTab(), "Settings")
        val settings = AccountScreens.await(activity, SettingsController::class.java)
        assertEquals("English", settings.view!!.findViewById<TextView>(ViewIds.choosedLanguageTextView).text.toString())
        // The click goes to the language row's container, not to the text view that shows the
        // current language.
        settings.view!!.findViewById<android.view.View>(R.id.langStringContainer).performClick()
        val list = AccountScreens.await(activity, LanguageSelectionFragment::class.java).view!!.findViewById<RecyclerView>(ViewIds.languageList)
        assertTrue(texts(list).toString(), waitFor { texts(list) == listOf("English", "Español", "Français") })
        AccountScreens.click(list, "Español")
        // Screens created from now on use the chosen language, the settings row and screen too.
        val pager = AccountScreens.accountTab()
        assertTrue(waitFor { texts(AccountScreens.menu(pager)).containsAll(listOf("Mi cuenta", "Perfil", "Ayuda")) })
        // The Settings row is found by its Spanish title, since the rebuilt menu is in Spanish.
        val again = AccountScreens.await(AccountScreens.open(pager, "Configuración"), SettingsController::class.java)
        // Only the screen's last three texts are compared, so any earlier rows do not affect the
        // check.
        assertEquals(listOf("Idioma", "Español", "Notificaciones"), texts(again.view!!).drop(texts(again.view!!).size - 3))
    }
}
