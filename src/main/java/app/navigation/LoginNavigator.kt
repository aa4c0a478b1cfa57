/*
 * Routes the login and onboarding screens on a Conductor Router passed in by the caller, holding
 * no state of its own. Most methods build one screen and either push it, which keeps the back
 * stack, or set it as root, which clears the stack. The fade and plain transactions come from
 * BaseNavigator. openMain leaves the Conductor stack entirely by starting MainActivity and
 * finishing the current activity.
 */
package app.navigation

import android.content.Intent
import app.account2.ProfileController
import app.addcard.AddCardController
import app.auth.AuthViewModel
import app.auth.PinEntryController
import app.login.EmailLoginController
import app.login.GetStartedPhoneController
import app.login.ReceiveCodeController
import app.payment.PaymentMethod
import app.payment.checkout.PaymentListFragment
import app.payment.details.PaymentDetailsFragment
import app.payment.details.WalletOnboardingFragment
import app.payment2.BaseNavigator
import app.screens.BottomSheetController
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.main.MainActivity
import login.EnterCodeFragment

class LoginNavigator : BaseNavigator() {

    fun openMain(router: Router) {
        // let returns Unit, which is non-null, so also runs whenever an activity exists. The new
        // activity therefore starts before the current one is finished, and nothing happens when
        // the router is detached.
        if (router.activity != null) {
            router.activity?.let {
                it.startActivity(Intent(it, MainActivity::class.java))
            }?.also {
                router.activity?.finish()
            }
        }

    }

    // Email login
    fun showEmailLogin(router: Router, email: String) {
        // Pushed rather than set as root, so Back returns to the email screen; the ISO code is
        // null because email has no country.
        router.pushController(
            fadeTransaction(
                EnterCodeFragment.newInstance(email, null, AuthService.Method.EMAIL)
            )
        )
    }

    // Phone login: onboarding shows the receive-code screen, otherwise code entry
    fun showPhoneLogin(router: Router, phone: String, isoCode: String, isOnboarding: Boolean = false) {
        // Both branches are pushed with a fade, so the previous screen stays on the back stack.
        router.pushController(
            fadeTransaction(
                if (isOnboarding) ReceiveCodeController.create(phone, isoCode)
                else EnterCodeFragment.newInstance(phone, isoCode, AuthService.Method.PHONE)
            )
        )
    }

    fun showSignInOptions(router: Router) {
        // Pushes AddCardController in its onboarding profile-setup mode.
        router.pushController(
            fadeTransaction(
                AddCardController.create(
                    setupProfileScreenDuringOnboarding = true
                )
            )
        )

    }

    fun showWelcome(router: Router) {
        // setRoot drops every screen below, so Back cannot return into the flow that led here.
        router.setRoot(transaction(EmailLoginController()))
    }

    fun showVerification(
        router: Router,
        method: AuthService.Method,
        value: String,
        isoCode: String?,
        onboarding: Boolean = false,
        replace: Boolean = true,
        showToolbar: Boolean = false,
        authStep: AuthViewModel.AuthStep
    ) {
        // replace chooses setRoot or push. onboarding only changes the transition when replacing;
        // a pushed PIN screen always uses the plain transaction.
        if (replace) {
            router.setRoot(
                if (onboarding) fadeTransaction(
                    PinEntryController.FACTORY.newInstance(method, value, isoCode, showToolbar, authStep)
                ) else transaction(PinEntryController.FACTORY.newInstance(method, value, isoCode, showToolbar, authStep))
            )
        } else {
            router.pushController(
                transaction(PinEntryController.FACTORY.newInstance(method, value, isoCode, showToolbar, authStep))
            )
        }
    }

    fun showWithTarget(router: Router, target: Controller, isWalletSetup: Boolean) {
        // The caller is attached through targetController before the transaction so the fragment
        // can reach it once shown.
        val fragment = WalletOnboardingFragment().apply {
            targetController = target
        }
        // During wallet setup the fragment becomes the root; otherwise it is pushed on top of the
        // current screen.
        if (isWalletSetup) {
            router.setRoot(
                fadeTransaction(fragment)
            )
        } else {
            router.pushController(
                fadeTransaction(fragment)
            )
        }
    }

    // Wallet Details (BottomSheet)
    fun showWalletOptions(router: Router, walletPaymentOptions: List<String>) {
        val fragment = PaymentDetailsFragment.newInstance(walletPaymentOptions)
        // Shown through BottomSheetController instead of being pushed on the router directly.
        BottomSheetController.show(router, fragment)
    }

    fun showPaymentOptions(
        router: Router,
        target: Controller?,
        paymentMethod: PaymentMethod?,
        paymentOptions: List<String>?
    ) {
        val fragment = PaymentListFragment.newInstance(
            setupProfileScreenDuringOnboarding = true,
            selectedMethod = paymentMethod,
            offerPaymentOptions = paymentOptions
        )
        // target may be null, in which case the fragment has no target controller.
        fragment.targetController = target
        router.pushController(fadeTransaction(fragment))
    }

    fun showAddCard(router: Router) {
        // Makes GetStartedPhoneController the new root, clearing the stack.
        router.setRoot(transaction(GetStartedPhoneController()))
    }

    fun showPayments(router: Router) {
        router.pushController(fadeTransaction(ProfileController.newInstance(true)))
    }

    fun goBack(router: Router) {
        // Pops only the top controller; the router decides what happens when it is the last one.
        router.popCurrentController()
    }
}
