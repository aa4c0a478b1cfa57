/*
 * Runs onboarding from intent extras, attaching a router and following the logged-in state from
 * LoginViewModel. When logged in it either opens main directly or, with profile setup configured,
 * waits for a user id and opens main only if that user finished onboarding, otherwise logging out
 * and restarting onboarding. When not logged in and the router is empty, it dispatches account
 * notifications, sets the first screen as root and clears the session. With skipToPin, a
 * verification screen is then pushed over that root using the method, login id and token from the
 * intent.
 */
package io.parking.core.ui.activities.onboarding

import account.AccountStore
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import app.payment2.BaseActivity
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.auth.AuthService
import io.parking.core.data.reObserve
import io.parking.core.data.usersettings.UserSettingsProvider
import javax.inject.Inject
import legal.DocumentAcceptFragment
import app.login.EmailLoginController
import app.login.GetStartedPhoneController
import app.navigation.LoginNavigator
import app.navigation.LoginViewModel
import app.preferences.LoginType
import app.preferences.OperatorLoginPreferenceUtil
import routing.RouterAttacher
import session.NotificationDispatcher
import session.SessionStore
import app.auth.AuthViewModel.AuthStep

class OnBoardingActivity : BaseActivity() {

    lateinit var router: Router

    @Inject
    lateinit var onBoardingViewModel: LoginViewModel
    @Inject
    lateinit var navigationHandler: LoginNavigator
    @Inject
    lateinit var userSettings: UserSettingsProvider
    @Inject
    lateinit var preferences: OperatorLoginPreferenceUtil

    /**
     * Read from the intent in onCreate and passed to whichever first screen is shown.
     */
    private var fbAvailable: Boolean = false
    private var skipToPin: Boolean = false
    override val screenName: String = "onboarding"
    /**
     * These are read with getStringExtra and so are null when an extra is missing; they are only
     * used when skipToPin is true.
     */
    private var authMethod: String? = ""
    private var loginId: String? = ""
    private var token: String? = ""

    private val sessionStore: SessionStore = SessionStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.run {
            fbAvailable = getBooleanExtra("fbAvailable", false)
            skipToPin = getBooleanExtra("skipToPin", false)
            authMethod = getStringExtra("authMethod")
            loginId = getStringExtra("loginId")
            token = getStringExtra("token")
        }
        setContentView(R.layout.activity_onboarding)
        router = RouterAttacher.attachRouter(this, findViewById<ViewGroup>(R.id.root), savedInstanceState)
        // Observed before any screen exists, so the first logged-in value decides what the root
        // becomes.
        reObserve(onBoardingViewModel.observeLoggedIn(), this) { onAuthenticated(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, including ones other than home, so none reach default
        // handling.
        if (item.itemId == android.R.id.home) router.popCurrentController()
        return true
    }

    private fun startAuthFlow() {
        if (preferences.isSetupProfileScreenDuringOnboarding()) {
            // Each emitted id runs onFlowStatus, which ignores null ids.
            onBoardingViewModel.observeUserId().observe(this) { id -> onFlowStatus(id) }
        } else {
            navigationHandler.openMain(router)
        }
    }

    private fun onFlowStatus(userId: Long?) {
        if (userId == null) return
        // Completion is stored per user id, so each user is checked separately.
        if (userSettings.getOnboardingFlowCompleted(userId)) {
            navigationHandler.openMain(router)
        } else {
            // An unfinished user is logged out and sent back to the first onboarding screen.
            onBoardingViewModel.logout()
            showNextScreen()
        }
    }

    private fun loadNextScreenBasedOnRemoteEnabled() {
        dispatchNotifications()
        showNextScreen()
    }

    // Terms screen first when configured, otherwise the email or phone screen for the preferred login method.
    private fun showNextScreen() {
        val nextScreen = when {
            preferences.isTermsScreenBeforeGetStartedScreen() -> DocumentAcceptFragment.newInstance(
                fbAvailable,
                onBoardingViewModel.getPreferredLoginMethod().toString()
            )
            onBoardingViewModel.getPreferredLoginMethod() == LoginType.EMAIL -> EmailLoginController.newInstance(
                fbAvailable
            )
            else -> GetStartedPhoneController.newInstance(fbAvailable)
        }
        // setRoot replaces the whole back stack with the chosen screen.
        router.setRoot(RouterTransaction.with(nextScreen))
        clearSession()
        if (skipToPin) {
            // Any authMethod other than the PHONE name falls back to EMAIL, including null:
            // "PHONE" gives PHONE, while "EMAIL" or null gives EMAIL.
            val loginMethod = if (authMethod == AuthService.Method.PHONE.name) {
                AuthService.Method.PHONE
            } else {
                AuthService.Method.EMAIL
            }
            // Pushed over the root rather than replacing it, so back returns to the first screen;
            // a null loginId is sent as an empty string.
            navigationHandler.showVerification(
                router,
                loginMethod,
                loginId ?: "",
                token,
                true,
                replace = false,
                showToolbar = true,
                AuthStep.Enter
            )
        }
    }

    private fun onAuthenticated(auth: Boolean) {
        if (auth) {
            startAuthFlow()
        } else if (!router.hasRootController()) {
            loadNextScreenBasedOnRemoteEnabled()
        }
    }

    /**
     * Each notification from AccountStore is dispatched separately with this activity as the
     * context.
     */
    private fun dispatchNotifications() = AccountStore(notificationSource).notifications()
        .forEach { NotificationDispatcher.dispatch(this, it) }

    fun clearSession() {
        sessionStore.clear()
    }

    override fun onBackPressed() {
        // The router handles back first, and the activity falls back to default handling only when
        // nothing is left to pop.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }
}
