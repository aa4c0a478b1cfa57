/*
 * Walks a new user through onboarding under Robolectric, from SplashActivity to
 * OnBoardingActivity, then through PIN creation, the profile form, adding a card and buying a
 * first wallet, until MainActivity starts. A Robolectric shadow makes OperatorLoginPreferenceUtil
 * report that the profile screen belongs in onboarding, so the profile step appears. Onboarding
 * screens may sit in a child router of the front controller, so router, top and find look in the
 * first child router that has a root before falling back.
 */
package app.payment.details

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account2.ProfileController
import app.addcard.AddCardController
import app.auth.AuthViewModel.AuthStep
import app.auth.PinEntryController
import app.preferences.OperatorLoginPreferenceUtil
import backend.BackendServer
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The operator setting read by name from the app's strings, as an operator that turns it on has it. */
@Implements(OperatorLoginPreferenceUtil::class)
class SetupProfileDuringOnboarding {
    /**
     * Robolectric runs this in place of the real method on every call.
     */
    @Implementation
    fun isSetupProfileScreenDuringOnboarding() = true
}

/**
 * instrumentedPackages lets Robolectric apply the shadow to a class from the app's own
 * app.preferences package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SetupProfileDuringOnboarding::class], instrumentedPackages = ["app.preferences"])
class WalletOnboardingFragmentTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: OnBoardingActivity

    @Before
    fun start() {
        backend = AppDriver.startBackend()
        activity = AppDriver.follow(AppDriver.launch(SplashActivity::class.java)) as OnBoardingActivity
    }

    @After
    fun stop() = backend.stop()

    /**
     * Uses the front controller's first child router that has a root controller, falling back to
     * the controller's own router when there is none.
     */
    private fun router(): Router = activity.router.backstack.last().controller.let { c ->
        c.childRouters.firstOrNull { it.hasRootController() } ?: c.router
    }
    private fun top(): Controller = router().backstack.last().controller
    private fun <T : View> find(id: Int): T = top().view!!.findViewById(id)
    /**
     * Appends each character alone so the field's filters and watchers see each keystroke.
     */
    private fun type(id: Int, text: String) = find<EditText>(id).run { setText(""); text.forEach { this.text.append(it) } }
    private fun click(id: Int) = find<LoadingButton>(id).button!!.performClick()

    @Test
    fun newUserSetsUpProfileCardAndFirstWalletThenReachesMain() {
        // the code was confirmed: a new user creates a PIN (as the code screen leads to it)
        activity.navigationHandler.showVerification(activity.router, AuthService.Method.PHONE, "+15550100",
            backend.confirmLogin("+15550100"), authStep = AuthStep.Create)
        // A new user is asked to create a PIN, so the same six digits are typed twice.
        assertTrue(waitFor { top() is PinEntryController })
        type(R.id.secure_input_field, "123456")
        // The second entry waits until the page title is set and the field has been emptied.
        assertTrue(waitFor { find<TextView>(R.id.page_title).text.isNotEmpty() && find<EditText>(R.id.secure_input_field).text.isEmpty() })
        type(R.id.secure_input_field, "123456")
        assertTrue(texts(activity).toString(), waitFor { top() is ProfileController })

        // profile: an empty last name is refused, then the full form goes on to adding a card
        type(R.id.firstNameEditText, "Ada")
        type(R.id.emailAddressEditText, "ada@example.com")
        click(R.id.saveButton)
        // First name and email alone are refused, and the error shows on the last-name layout.
        assertEquals(activity.getString(R.string.last_name_required), find<TextInputLayout>(R.id.lastNameInputLayout).error)
        type(R.id.lastNameEditText, "Lovelace")
        waitFor(1500) { false } // the save button takes one click a second
        click(R.id.saveButton)
        assertTrue(texts(activity).toString(), waitFor { top() is AddCardController })
        type(R.id.add_card_number, "4111111111111111")
        type(R.id.add_card_expiration, "1230")
        type(R.id.zip_code, "10601")
        type(R.id.add_card_cvv, "123")
        // Saves the card through the add-card screen's loading button, which leads on to the
        // wallet offer.
        click(R.id.loading_button)

        // the first wallet: an offer, paid with the card just added
        assertTrue(texts(activity).toString(), waitFor { top() is WalletOnboardingFragment && texts(activity).any { "1111" in it } })
        click(R.id.payButton)
        assertTrue(texts(activity).toString(), waitFor { top() is PaymentDetailsFragment })
        // the Parking Wallet's price: what the card pays for its first $20.00 of credit
        assertTrue(texts(activity).toString(), waitFor { texts(activity).count { it == "$20.35" } == 3 })
        // Paying for the wallet ends the flow. MainActivity starts, and the backend then holds
        // exactly one wallet for the user.
        click(R.id.add_payment)
        assertTrue(texts(activity).toString(), AppDriver.starts(activity, MainActivity::class.java))
        assertEquals(1, AppDriver.api("GET", "v1/parking/users/me/wallets").asJsonArray.size())
    }
}
