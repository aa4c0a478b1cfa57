/*
 * Combines the loaded user and the session chosen through setSessionId into one observable SMS
 * settings state. Both loads feed a MediatorLiveData. Each successful result is cached in a field
 * and then buildState runs. SmsSettings is published only once both the user and the zone are
 * known, and an error from either source publishes a network-error result instead. The session
 * load does not start until setSessionId is called.
 */
package app.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.google.i18n.phonenumbers.NumberParseException
import eb.PhoneNumberHelper
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.isEnabled
import io.parking.core.data.user.isNeverSet
import io.parking.core.data.user.userType
import io.parking.core.data.zone.Zone

class SmsSettingsViewModel(
    private val sessionRepository: SessionRepository,
    private val phoneUtil: PhoneNumberHelper,
    userRepository: UserRepository
) {

    private val userResource = userRepository.load()
    private val sessionIdTrigger = MutableLiveData<Long>()
    /**
     * switchMap starts a new repository load for each id set and drops the previous source, so
     * only the latest id's results reach onSessionResource.
     */
    private val sessionResource = sessionIdTrigger.switchMap(::loadSession)
    /**
     * The mediator observes its sources only while the LiveData returned by getState has an active
     * observer.
     */
    private val state = MediatorLiveData<SmsActionResult>()

    private var user: User? = null
    private var zone: Zone? = null

    init {
        addSources()
    }

    private fun addSources() {
        state.addSource(userResource, ::onUserResource)
        state.addSource(sessionResource, ::onSessionResource)
    }

    /**
     * Results that are neither errors nor successes with data, such as loading, are ignored, so
     * the last published state stays visible.
     */
    private fun onUserResource(resource: Resource<User>) {
        if (resource.status == Status.ERROR) {
            showError()
        } else if (resource.status == Status.SUCCESS && resource.data != null) {
            user = resource.data
            buildState()
        }
    }

    private fun onSessionResource(resource: Resource<Session>) {
        if (resource.status == Status.ERROR) {
            showError()
        } else if (resource.status == Status.SUCCESS && resource.data != null) {
            zone = resource.data.zone
            buildState()
        }
    }

    private fun resolveSmsEnabled(
        defaultSetting: Boolean,
        smsPreferences: SmsPreferences
    ): Boolean {
        // Example: a never-set preference with a zone default of true yields true. Once the user
        // has set it, the stored choice wins over the default.
        return if (smsPreferences.isNeverSet()) {
            defaultSetting
        } else {
            smsPreferences.isEnabled()
        }
    }

    private fun parsePhone(phone: String?): PhoneNumberIso {
        return phone?.let {
            try {
                // "US" is the region assumed for numbers written without a country prefix. A null
                // or unparseable phone yields empty country and national-number fields rather than
                // an error.
                val number = phoneUtil.parse(phone, "US")
                val countryIso = phoneUtil.getRegionCodeForCountryCode(number.countryCode)
                val nationalNumber = phoneUtil.getNationalNumber(number, countryIso)
                val phoneNumberWithCode = phoneUtil.getPhoneNumberWithCode(number)
                PhoneNumberIso(countryIso, nationalNumber, phoneNumberWithCode)
            } catch (e: NumberParseException) {
                PhoneNumberIso()
            }
        } ?: PhoneNumberIso()
    }

    private fun showError() {
        state.value = SmsLoaderNetworkError()
    }

    private fun buildState() {
        val storedUser = user
        val zone = zone
        if (storedUser != null && zone != null) {
            val userSetting = storedUser.userSettings
            val smsReceiptsEnabled: Boolean
            val smsRemindersEnabled: Boolean
            val phone = parsePhone(storedUser.phone)
            val userType = storedUser.userType
            // Zone defaults apply only when the zone enables SMS and at least one preference is
            // unset. Resolving both is harmless because resolveSmsEnabled keeps any preference
            // that is already set. Otherwise, the stored flags are used as they are.
            if (zone.settings.smsEnabled &&
                (userSetting.smsReminderPrefs.isNeverSet() || userSetting.smsReceiptPrefs.isNeverSet())
            ) {
                // we need to resolve our values
                smsReceiptsEnabled =
                        resolveSmsEnabled(zone.settings.smsReceiptsEnabledByDefault, userSetting.smsReceiptPrefs)
                smsRemindersEnabled =
                        resolveSmsEnabled(zone.settings.smsRemindersEnabledByDefault, userSetting.smsReminderPrefs)
            } else {
                smsReceiptsEnabled = userSetting.smsReceiptPrefs.isEnabled()
                smsRemindersEnabled = userSetting.smsReminderPrefs.isEnabled()
            }
            setState(
                SmsSettings(
                    userType,
                    smsReceiptsEnabled,
                    smsRemindersEnabled,
                    phone.countryIso,
                    phone.nationalNumber
                )
            )
        }
    }

    private fun setState(loaded: SmsSettings) {
        state.value = loaded
    }

    private fun loadSession(id: Long): LiveData<Resource<Session>> {
        return sessionRepository.get(id)
    }

    private data class PhoneNumberIso(
        val countryIso: String = "",
        val nationalNumber: String = "",
        val phoneNumberWithCode: String = ""
    )

    /**
     * Exposes the mediator as read-only LiveData, so that only this class can push new states.
     */
    fun getState(): LiveData<SmsActionResult> = state

    /**
     * Each call, even with the same id, triggers a fresh session load through switchMap.
     */
    fun setSessionId(sessionId: Long) {
        sessionIdTrigger.value = sessionId
    }
}
