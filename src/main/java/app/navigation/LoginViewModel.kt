/*
 * Chooses which login method to offer and exposes the login state and user id as LiveData. Before
 * choosing, it moves any stored email or phone from the legacy settings into the current settings
 * provider. The legacy entry is then blanked, so each value migrates once. getPreferredLoginMethod
 * runs both migrations on every call, so it writes to storage as a side effect.
 */
package app.navigation

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.toLiveData
import app.preferences.LoginType
import app.preferences.OperatorLoginPreferenceUtil
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import app.preferences.LegacyUserSettings

class LoginViewModel(
    private val authClient: AuthClient,
    private val legacyUserSettings: LegacyUserSettings,
    private val userSettings: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil
) : ViewModel() {

    private fun readLegacyEmail(): String =
        legacyUserSettings.getString("EMAIL_ADDRESS", "")

    private fun readLegacyPhone(): String =
        legacyUserSettings.getString("PHONE_NUMBER", "")

    /**
     * A non-blank legacy email overwrites the current one and the legacy entry is blanked, so a
     * second call finds nothing to move. With legacy "a@b" the result is "a@b"; with a blank
     * legacy value the stored current email is returned unchanged.
     */
    private fun resolveEmail(): String {
        val legacy = readLegacyEmail()
        if (legacy.isNotBlank()) {
            userSettings.setUserEmail(legacy)
            legacyUserSettings.putString("EMAIL_ADDRESS", "")
        }

        return userSettings.getUserEmail()
    }

    private fun resolvePhone(): String {
        val legacy = readLegacyPhone()
        if (legacy.isNotBlank()) {
            userSettings.setUserPhone(legacy)
            legacyUserSettings.putString("PHONE_NUMBER", "")
        }

        return userSettings.getUserPhone()
    }

    fun observeLoggedIn(): LiveData<Boolean> {
        // Wraps the Reactive Streams publisher from isLoggedIn as LiveData.
        return authClient.isLoggedIn().toLiveData()
    }

    fun getPreferredLoginMethod(): LoginType {
        val operator = operatorLoginPreferenceUtil.getLoginType()

        // Both are resolved before the when, so migration runs even when the operator forces a
        // single method.
        val userEmail = resolveEmail()
        val userPhone = resolvePhone()

        return when (operator) {
            LoginType.PHONE,
            LoginType.EMAIL -> operator

            LoginType.BOTH -> {
                when {
                    // With BOTH, a stored phone wins. Email is chosen only when the phone is blank
                    // and an email exists, and with neither stored the answer is PHONE.
                    userPhone.isNotBlank() -> LoginType.PHONE
                    userEmail.isNotBlank() -> LoginType.EMAIL
                    else -> LoginType.PHONE
                }
            }
        }
    }

    fun observeUserId(): LiveData<Long> {
        return userRepository.getUserIdLiveData()
    }

    fun logout() {
        authClient.logout()
    }
}
