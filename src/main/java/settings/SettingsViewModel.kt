/*
 * Passes the stored language selection from the user settings repository through to the settings
 * screen.
 */
package settings

import androidx.lifecycle.ViewModel

import io.parking.core.data.usersettings.UserSettingsRepository

class SettingsViewModel(
    private val repository: UserSettingsRepository
) : ViewModel() {

    fun getSelectedLanguage(): String {
        return repository.getSelectedLanguage()
    }
}
