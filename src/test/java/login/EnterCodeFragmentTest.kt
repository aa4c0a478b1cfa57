/*
 * Exercises the code-entry screen's errors after the phone number is submitted. A too-short code
 * with a verify tap must show one message, a wrong full-length code must show another, and the
 * screen must still sit on top of the onboarding back stack.
 */
package login

import app.AppDriver
import backend.BackendServer
import login.LoginScreens.phoneToCode
import login.LoginScreens.start
import login.LoginScreens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import android.widget.TextView
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.widgets.LoadingButton

@RunWith(RobolectricTestRunner::class)
class EnterCodeFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun shortAndWrongCodesShowErrors() {
        val onboarding = start()
        val screen = phoneToCode(onboarding)
        val error = screen.findViewById<TextView>(ViewIds.errorText)
        type(screen, ViewIds.codeInput, "123")
        screen.findViewById<LoadingButton>(ViewIds.verifyButton).button!!.performClick()
        // The too-short message is the invalid_code string formatted with 6.
        assertTrue(AppDriver.waitFor { error.text == onboarding.getString(R.string.invalid_code, 6) })
        // Picks whichever of two six-digit codes differs from the one the backend last issued for
        // this number, so the entry cannot be right.
        val wrong = if (backend.lastCode("+15550100") == "111111") "222222" else "111111"
        // tap = false skips the focus call, and no verify tap follows here, so this error must
        // come from typing six digits alone.
        type(screen, ViewIds.codeInput, wrong, tap = false)
        assertTrue(AppDriver.waitFor { error.text == onboarding.getString(R.string.error_invalid_code) })
        assertTrue(onboarding.router.backstack.last().controller is EnterCodeFragment)
    }
}
