/*
 * Backs the phone login screen by exposing loading and error LiveData, reading and writing the
 * stored phone and country ISO, and starting a phone token request. requestPhoneLogin clears any
 * old error and sets the crash reporter user id. It then maps each auth resource through
 * mapLoginResult, which updates loading and error as a side effect while turning the status into a
 * Boolean for the caller. getUserPhone moves any legacy phone number into the current settings
 * before reading it.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.diagnostics.FirebaseCrashReporter
import app.preferences.LegacyUserSettings
import app.preferences.LoginType
import app.preferences.OperatorLoginPreferenceUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider

class PhoneLoginViewModel(
    private val authClient: AuthClient,
    private val legacyUserSettings: LegacyUserSettings,
    private val userSettings: UserSettingsProvider,
    private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil,
    private val crashlyticsCrashReporter: FirebaseCrashReporter
) : ViewModel() {
    /**
     * Starts false via init; mapLoginResult sets it true on LOADING and back to false on every
     * other status.
     */
    internal val loading = MutableLiveData<Boolean>()
    /**
     * Holds the latest failure kind, or null after clearError.
     */
    internal val error = MutableLiveData<LoginError>()
    private val phone = MutableLiveData<String>()

    init {
        loading.postValue(false)
    }

    private fun readLegacyPhoneNumber(): String {
        return legacyUserSettings.getString("PHONE_NUMBER", "")
    }

    // Yields null when an error resource carries no error details
    private fun mapLoginResult(resource: Resource<Void>?): Boolean? {
        // A null resource has a null status and falls to the else branch, as does any status not
        // listed.
        return when (resource?.status) {
            Status.LOADING -> {
                loading.postValue(true)
                false
            }
            Status.SUCCESS -> {
                loading.postValue(false)
                true
            }
            Status.ERROR -> {
                loading.postValue(false)
                resource?.error?.let {
                    when (it.code) {
                        // Codes 400 and 404 count as bad input; any other code, say 500, is
                        // reported as a server error.
                        400, 404 -> {
                            error.postValue(LoginError.INPUT)
                        }
                        else -> {
                            error.postValue(LoginError.SERVER)
                        }
                    }
                    false
                }
            }
            else -> {
                loading.postValue(false)
                false
            }
        }
    }

    private fun logCrashMessage(s: String) {
        crashlyticsCrashReporter.setUserId(s)
    }

    fun getOperatorLoginPreference(): String {
        return operatorLoginPreferenceUtil.getCountryIso()
    }

    fun getUserIso(): String {
        return userSettings.getUserIso()
    }

    fun getUserPhone(): String {
        val legacyPhone = readLegacyPhoneNumber()
        // An empty legacy value means there is nothing to migrate. Otherwise it is copied over and
        // blanked, so later calls skip this step.
        if (legacyPhone.isNotEmpty()) {
            userSettings.setUserPhone(legacyPhone)
            legacyUserSettings.putString("PHONE_NUMBER", "")
        }
        return userSettings.getUserPhone()
    }

    fun isBothOperatorLogin(): Boolean {
        return operatorLoginPreferenceUtil.getLoginType() == LoginType.BOTH
    }

    fun clearError() = error.postValue(null)

    fun requestPhoneLogin(phone: String): LiveData<Boolean?> {
        this.clearError()
        this.logCrashMessage(phone)
        // The stored digits get a plus prefix, so 123 is sent as +123; map runs mapLoginResult on
        // each emitted resource.
        return authClient.requestInitialToken(AuthService.Method.PHONE, "+$phone")
                .map { mapLoginResult(it) }
    }

    fun setUserIso(iso: String) {
        userSettings.setUserIso(iso)
    }

    fun setUserPhone(phone: String) {
        userSettings.setUserPhone(phone)
    }

    enum class LoginError {
        INPUT,
        SERVER,
    }
}
