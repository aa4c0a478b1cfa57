/*
 * Backs the email login screen. requestLogin starts an email token request and maps each auth
 * status to a Boolean result. While doing so it posts loading and error values to the LiveData the
 * controller observes. The saved email is read from and written to user settings, and phone login
 * availability comes from the operator login preference.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.diagnostics.FirebaseCrashReporter
import app.preferences.LoginType
import app.preferences.OperatorLoginPreferenceUtil
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider
import javax.inject.Inject

class EmailLoginViewModel @Inject constructor(
        private val authClient: AuthClient,
        private val userSettings: UserSettingsProvider,
        private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil,
        private val crashlyticsCrashReporter: FirebaseCrashReporter
) : ViewModel() {

    /**
     * Posted true while a request is loading and false on any other status.
     */
    val loadingState = MutableLiveData<Boolean>()

    /**
     * null means there is no error to show.
     */
    val inputErrorState = MutableLiveData<PhoneLoginViewModel.LoginError>()

    /**
     * The phone option appears only when the login type is BOTH.
     */
    val isPhoneLoginAvailable get() = operatorLoginPreferenceUtil.getLoginType() == LoginType.BOTH

    fun clearInputError() {
        inputErrorState.postValue(null)
    }

    fun getSavedEmail(): String? {
        return userSettings.getUserEmail()
    }

    fun requestLogin(email: String): LiveData<Boolean?> {

        // Clears any earlier error before a new request starts.
        clearInputError()

        // Sets the crash reporter's user id to the email entered.
        logEmail(email)

        // map runs only while the returned LiveData is observed, so the loading and error posts
        // happen through the controller's observer.
        return authClient.requestInitialToken(AuthService.Method.EMAIL, email).map {
            when (it?.status) {
                Status.SUCCESS -> {
                    loadingState.postValue(false)
                    true
                }
                Status.ERROR -> {
                    loadingState.postValue(false)

                    // without error details nothing is reported and the result stays null
                    it.error?.let { error ->
                        when (error.code) {
                            // For example, a 404 becomes a field error, while a 500 or any other
                            // code becomes a server error.
                            400, 404 -> inputErrorState.postValue(PhoneLoginViewModel.LoginError.INPUT)
                            else -> inputErrorState.postValue(PhoneLoginViewModel.LoginError.SERVER)
                        }

                        false
                    }
                }
                // Returns false so the controller's true check ignores the loading state.
                Status.LOADING -> {
                    loadingState.postValue(true)
                    false
                }
                else -> {
                    // Covers a null resource or status: loading ends and the result is false.
                    loadingState.postValue(false)
                    false
                }
            }
        }
    }

    fun saveEmail(email: String) {
        userSettings.setUserEmail(email)
    }

    private fun logEmail(email: String) {
        crashlyticsCrashReporter.setUserId(email)
    }

}
