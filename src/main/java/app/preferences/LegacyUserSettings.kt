package app.preferences

import android.content.SharedPreferences

/**
 * The preferences an earlier version of the app kept the login phone number and e-mail in. They
 * are read once and blanked after moving to UserSettingsProvider.
 */
class LegacyUserSettings(private val sharedPreferences: SharedPreferences) {

    fun getString(key: String, defaultValue: String): String =
        sharedPreferences.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
