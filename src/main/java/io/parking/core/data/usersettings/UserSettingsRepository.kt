package io.parking.core.data.usersettings

import android.content.SharedPreferences

/**
 * The app language the user picked, as a language tag such as "es"; "" when none was picked and
 * the device language applies.
 */
class UserSettingsRepository(private val sharedPreferences: SharedPreferences) {

    fun getSelectedLanguage(): String = sharedPreferences.getString(KEY_LANGUAGE, "") ?: ""

    fun setSelectedLanguage(language: String) {
        sharedPreferences.edit().putString(KEY_LANGUAGE, language).apply()
    }

    companion object {
        private const val KEY_LANGUAGE = "selected_language"
    }
}
