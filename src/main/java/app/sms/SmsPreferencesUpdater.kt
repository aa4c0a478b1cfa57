package app.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService.UserUpdates
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.UserType

/**
 * Sends the SMS choices, with the mobile number, as a user update. Turning a choice on needs a
 * number. PHONE users sign in with their number, so theirs is never sent; an empty field sends none.
 */
internal class SmsPreferencesUpdater(private val userRepository: UserRepository) {

    private val results = MediatorLiveData<SmsUpdateResult>()
    private var pending: LiveData<Resource<UserUpdates>>? = null

    val state: LiveData<SmsUpdateResult> = results

    fun update(userType: UserType?, settings: SmsNewSettings) {
        val hasNumber = settings.nationalNumber.isNotBlank()
        if ((settings.smsReceiptsEnabled || settings.smsRemindersEnabled) && !hasNumber) {
            results.value = SmsUpdateNoPhone()
            return
        }
        results.value = SmsPromptRequest()
        val updates = UserUpdates(
            phone = settings.mobileNumberWithCode.takeIf { hasNumber && userType != UserType.PHONE },
            userSettings = UserSettings(preference(settings.smsReceiptsEnabled), preference(settings.smsRemindersEnabled))
        )
        // Only the latest update reports; an earlier one still running is no longer followed.
        pending?.let { results.removeSource(it) }
        val source = userRepository.update(updates)
        pending = source
        results.addSource(source) { resource ->
            when (resource?.status) {
                Status.SUCCESS -> results.value = SmsUpdateSuccess()
                Status.ERROR -> results.value = UpdateError()
                else -> {}
            }
        }
    }

    private fun preference(enabled: Boolean) = if (enabled) SmsPreferences.ENABLED else SmsPreferences.DISABLED
}
