/*
 * Merges the loader's and updater's LiveData into one stream of SmsEvent values. Each loaded
 * SmsSettings is cached and emitted as SmsUiState, or as RestoredSmsState if setRestoredState was
 * called earlier. Update results become progress, close and error events. setUserId hands the id
 * to the loader, and saveSettings does nothing until settings have arrived.
 */
package app.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.preferences.OperatorLoginPreferenceUtil

/**
 * View model for displaying and updating sms preferences
 */
internal class SmsViewModel(
    private val smsPreferencesLoader: SmsSettingsViewModel,
    private val smsPreferencesUpdater: SmsPreferencesUpdater,
    private val preferences: OperatorLoginPreferenceUtil,
) : ViewModel() {
    /**
     * MediatorLiveData observes its sources only while it has an active observer, so no results
     * are handled until something observes state.
     */
    private val stateLiveData = MediatorLiveData<SmsEvent>()
    private var restoredState: SmsRestoredState? = null
    private var userId: Long = 0
    /**
     * Null until the loader's first SmsSettings; saveSettings needs its userType.
     */
    private var currentSettings: SmsSettings? = null

    init {
        observeLoader()
        observeUpdater()
    }

    private fun observeLoader() {
        stateLiveData.addSource(smsPreferencesLoader.getState()) { state ->
            handleLoadState(state)
        }
    }

    /**
     * Result types other than these two emit nothing.
     */
    private fun handleLoadState(state: SmsActionResult) {
        when (state) {
            is SmsLoaderNetworkError -> emitNetworkError()
            is SmsSettings -> {
                currentSettings = state
                applyUserSettings(state)
            }
        }
    }


    private fun observeUpdater() {
        stateLiveData.addSource(smsPreferencesUpdater.state) { result ->
            handleUpdateState(result)
        }
    }

    private fun handleUpdateState(result: SmsUpdateResult) {
        when (result) {
            is SmsPromptRequest -> emitSmsPrompt()
            is SmsUpdateSuccess -> {
                // Both values are set in turn, so an active observer sees HideProgress and then
                // Close.
                emitHideProgress()
                emitClose()
            }

            is UpdateError -> {
                emitHideProgress()
                emitNetworkError()
            }

            is SmsUpdateNoPhone -> emitPhoneNumRequired()
        }
    }

    private fun emitClose() {
        stateLiveData.value = Close()

    }

    private fun emitHideProgress() {
        stateLiveData.value = HideProgress()
    }

    private fun emitPhoneNumRequired() {
        stateLiveData.value = PhoneNumRequiredError(Unit)
    }

    private fun emitNetworkError() {
        stateLiveData.value = NetworkError()
    }

    /**
     * Emits ShowProgress in response to an SmsPromptRequest.
     */
    private fun emitSmsPrompt() {
        stateLiveData.value = ShowProgress()
    }


    /**
     * Example: with a restored country "CA", the event takes userType from settings but country
     * and phone from the restore, dropping both toggles and settings.userIso.
     */
    private fun applyUserSettings(settings: SmsSettings) {
        val state = restoredState;
        if (state != null) {
            postRestoredState(
                RestoredSmsState(
                    settings.userType,
                    state.countryIso,
                    state.phone,
                )
            )
        } else {
            postSmsUiState(
                SmsUiState(
                    settings.userSmsReceiptsEnabled,
                    settings.userSmsReminderEnabled,
                    settings.userType,
                    settings.userIso,
                    settings.phoneNationalNo,
                )
            )
        }
    }

    private fun postSmsUiState(state: SmsUiState) {
        stateLiveData.value = state
    }

    private fun postRestoredState(state: RestoredSmsState) {
        stateLiveData.value = state
    }

    /**
     * Does nothing if no settings have loaded yet.
     */
    fun saveSettings(newSettings: SmsNewSettings) {
        currentSettings?.let {
            smsPreferencesUpdater.update(it.userType, newSettings)
        }
    }

    /**
     * Reads preferences directly, independent of loaded settings.
     */
    fun getStoredCountryIso(): String =
        preferences.getCountryIso()

    val state: LiveData<SmsEvent> get() = stateLiveData

    /**
     * Stores the id and passes it to the loader as its session id.
     */
    fun setUserId(id: Long) {
        userId = id
        smsPreferencesLoader.setSessionId(id)
    }

    /**
     * Affects only SmsSettings loaded after this call; null returns later loads to SmsUiState.
     */
    fun setRestoredState(state: SmsRestoredState?) {
        restoredState = state
    }
}
