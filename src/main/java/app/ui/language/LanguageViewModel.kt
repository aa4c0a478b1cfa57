/*
 * Serves the language settings from the app settings repository and reads or writes the user's
 * chosen language through the user settings repository.
 */
package app.ui.language

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.usersettings.UserSettingsRepository

class LanguageViewModel(
    private val userRepo: UserSettingsRepository,
    appRepo: SettingsRepository
) : ViewModel() {

    /**
     * Fetched once at construction with true passed to getSettings, and languages exposes this
     * same LiveData.
     */
    private var languageResource = appRepo.getSettings(true)

    val languages: LiveData<Resource<AppSettings>> get() = languageResource

    val selectedLanguage: String get() = userRepo.getSelectedLanguage()

    fun setSelectedLanguage(value: String) {
        userRepo.setSelectedLanguage(value)
    }

}
