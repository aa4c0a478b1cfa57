/*
 * Drives the splash screen by merging two asynchronous inputs, app settings and stored token info,
 * into one SplashState on the state MediatorLiveData, and posts SplashEvent values on events.
 * Settings feed a force-upgrade check. Token info either marks a Facebook account, starts an
 * automatic login with the stored pin and temporary password, or records which keys are missing.
 * Each callback stores its outcome in a nullable field and calls resolveState, which does nothing
 * until the fields it needs are non-null, so the two inputs may arrive in either order.
 * checkLoggedIn is separate and only refreshes the terms documents from the login status.
 */
package io.parking.core.ui.scenes.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.toLiveData
import app.config.ForceUpgradeChecker
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import security.SecurePreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SplashViewModel(appSettingsRepository: SettingsRepository,
                      private val termsRepository: TermsAndConditionsRepository,
                      private val updateChecker: ForceUpgradeChecker,
                      private val authClient: AuthClient,
                      private val userRepository: UserRepository,
                      tokenClient: TokenClient,
                      securePreferences: SecurePreferences): ViewModel() {

    enum class SplashState { PASS, PASS_FB, PASS_PIN_FAILED, LOADING, UPDATE_REQUIRED, ENTER_PIN }
    /**
     * Each event carries its name string and, for one constant, a map of flags.
     */
    enum class SplashEvent(val event: String, val params: MutableMap<String, Boolean>? = null) {
        FACEBOOK_LOGIN("upgrade_auto_login_facebook"),
        AUTO_LOGIN_SUCCESS("upgrade_auto_login_success"),
        AUTO_LOGIN_FAIL("upgrade_auto_login_failed"),
        /**
         * An enum constant is a single instance, so this map is shared, and flags set to true by
         * handleMissingKeys stay true for later posts in the same process.
         */
        AUTO_LOGIN_MISSING_KEYS("upgrade_auto_login_missing_keys", mutableMapOf(
                Pair("pp_verified_parker", false),
                Pair("user_pin", false),
                Pair("phone", false),
                Pair("email", false))
        )
    }

    private var loginDisposable: Disposable? = null
    private var authDisposable: Disposable? = null
    /**
     * In these fields null means "not known yet", and resolveState treats null as a reason to keep
     * waiting.
     */
    private var updateRequired: Boolean? = null
    private var autoLoginSucceeded: Boolean? = null
    private var isFacebookAccount: Boolean? = null
    private var pinEntryRequired: Boolean? = null
    private var parkerAccountMissing: Boolean? = null

    val state = MediatorLiveData<SplashState>()
    var authMethod = Method.PHONE
        private set
    var pin = ""
        private set
    /**
     * Set by startAutoLogin from the stored auth info before authentication begins.
     */
    var temporaryPassword = ""
        private set
    val events = MutableLiveData<SplashEvent>()

    init {
        // LOADING stays until resolveState has enough data to pick another state.
        state.value = SplashState.LOADING
        state.addSource(appSettingsRepository.getSettings()) { onSettingsLoaded(it) }
        // requestInitial runs on the io scheduler. Once it emits, switchMap hands over to
        // securePreferences.liveData, so onTokenInfo runs again on every later change of the
        // stored auth info.
        state.addSource(tokenClient.requestInitial()
                .subscribeOn(Schedulers.io())
                .toLiveData().switchMap { securePreferences.liveData }) { onTokenInfo(it) }
    }

    fun loadUserResource(): LiveData<Resource<User>> {
        return userRepository.load()
    }

    /**
     * Checks whether the user is logged in and refreshes the terms documents accordingly.
     */
    fun checkLoggedIn() {
        // Disposing first keeps repeated calls from running overlapping login checks.
        disposeLoginCheck()
        loginDisposable = authClient.isLoggedIn()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnCancel(::disposeLoginCheck)
            .subscribe(::updateTermsDocuments, ::logError)
    }

    private fun disposeLoginCheck() {
        loginDisposable?.dispose()
    }

    override fun onCleared() {
        disposeLoginCheck()
        authDisposable?.dispose()
        super.onCleared()
    }

    private fun updateTermsDocuments(loggedIn: Boolean) {
        termsRepository.updateAllDocuments(loggedIn)
    }

    private fun logError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun onSettingsLoaded(resource: Resource<AppSettings>?) {
        // Loading and other statuses are ignored. Only a successful load with data, or an error,
        // moves the state forward.
        if (resource?.status == Status.SUCCESS && resource.data != null) {
            resource.data?.let {
                updateRequired = updateChecker.isForceUpgradeRequired(it.minVersion, it.currentVersion, it.forceUpgradeVersions)
                resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired)
            }
        }
        else if (resource?.status == Status.ERROR) {
            // A settings error counts as "no update required", so the splash can still continue.
            updateRequired = false
            resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired)
        }
    }

    private fun onTokenInfo(authInfo: SecurePreferences.AuthInfo) {
        if(authInfo.isFacebook) {
            autoLoginSucceeded = false
            isFacebookAccount = true
            pinEntryRequired = false
            resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired)
        } else {
            // Both values must be non-blank before a login is tried. For example, pin "1234" with
            // a blank temporary password goes to the missing-keys branch.
            if (!authInfo.pin.isBlank() &&
                    !authInfo.temporaryPassword.isBlank()) {
                isFacebookAccount = false
                startAutoLogin(authInfo)
            }
            else {
                autoLoginSucceeded = false
                isFacebookAccount = false
                pinEntryRequired = false
                resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired)
                handleMissingKeys(authInfo)
            }
        }
    }

    private fun startAutoLogin(authInfo: SecurePreferences.AuthInfo) {
        temporaryPassword = authInfo.temporaryPassword
        authDisposable?.dispose()
        // Authenticates with the EMAIL method and an empty identifier, relying only on the stored
        // pin and temporary password.
        authDisposable = authClient.authenticate(Method.EMAIL, "", authInfo.pin, authInfo.temporaryPassword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAutoLoginAuthenticated() }, { onAutoLoginError(authInfo, it) })
    }

    private fun handleMissingKeys(authInfo: SecurePreferences.AuthInfo) {
        // Marks which stored value was empty before posting. postValue can be called from any
        // thread.
        if (authInfo.pin == "")
            SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("user_pin", true)
        if (authInfo.temporaryPassword == "")
            SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("pp_verified_parker", true)
        events.postValue(SplashEvent.AUTO_LOGIN_MISSING_KEYS)
    }

    private fun onAutoLoginAuthenticated() {
        autoLoginSucceeded = true
        pinEntryRequired = false
        resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired)
    }

    private fun onAutoLoginError(authInfo: SecurePreferences.AuthInfo, error: Throwable) {
        autoLoginSucceeded = false
        // The message text picks the next step. "pinNotAvailable" forces pin entry. The
        // parker-account message sets parkerAccountMissing, which overrides everything in
        // resolveState. Any other error asks for a pin only when a temporary password is stored.
        when {
            error.message == "pinNotAvailable" -> pinEntryRequired = true
            error.message == "Failed to retrieve account information for parker" -> parkerAccountMissing = true
            else -> pinEntryRequired = authInfo.temporaryPassword.isNotBlank()
        }
        events.postValue(SplashEvent.AUTO_LOGIN_FAIL)
        resolveState(updateRequired, autoLoginSucceeded, isFacebookAccount, pinEntryRequired, parkerAccountMissing)
    }

    /**
     * Trace: a settings error gives updateRequired false, and token info with a blank pin gives
     * autoLoginSucceeded false, isFacebookAccount false and pinEntryRequired false, so the state
     * becomes PASS. While any of the first four values is still null, the state is left unchanged.
     */
    fun resolveState(updateRequired: Boolean?,
                     autoLoginSucceeded: Boolean?,
                     isFacebookAccount: Boolean?,
                     pinEntryRequired: Boolean?,
                     parkerAccountMissing: Boolean? = false) {
        if (parkerAccountMissing == true) {
            state.value = SplashState.PASS_PIN_FAILED
        }
        else if (pinEntryRequired != null) {
            if (isFacebookAccount != null) {
                // UPDATE_REQUIRED also waits for the token path to finish, since it needs
                // autoLoginSucceeded to be non-null.
                if (updateRequired == true && autoLoginSucceeded != null) {
                    state.value = SplashState.UPDATE_REQUIRED
                } else if (updateRequired == false && autoLoginSucceeded == false) {
                    if (isFacebookAccount) {
                        state.value = SplashState.PASS_FB
                        events.postValue(SplashEvent.FACEBOOK_LOGIN)
                    } else {
                        if (pinEntryRequired) {
                            state.value = SplashState.ENTER_PIN
                        }
                        else {
                            state.value = SplashState.PASS
                        }
                    }
                } else {
                    // A successful login with updateRequired still null changes nothing until the
                    // settings arrive.
                    if (updateRequired == false && autoLoginSucceeded == true) {
                        state.value = SplashState.PASS
                        events.postValue(SplashEvent.AUTO_LOGIN_SUCCESS)
                    }
                }
            }
        }
    }
}
