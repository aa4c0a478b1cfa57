/*
 * Reads the PIN, the temporary password and the Facebook flag from a private shared preferences
 * file and publishes them as LiveData. The LiveData re-reads the file each time it gains an active
 * observer, and again on every change while it stays active. It listens for changes only while
 * active.
 */
package security

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import javax.inject.Inject

/**
 * The stored sign-in secrets used for automatic login, kept in the app's private storage.
 */
class SecurePreferences @Inject constructor(context: Context) {

    /**
     * These defaults are what read yields when a key is absent: empty strings and false.
     */
    data class AuthInfo(
        val pin: String = "",
        val temporaryPassword: String = "",
        val isFacebook: Boolean = false
    )

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The current values while observed, again after every change.
     */
    val liveData: LiveData<AuthInfo> = object : LiveData<AuthInfo>() {
        /**
         * Any key change in the file triggers a full re-read of all three values. The listener is
         * kept in a field because SharedPreferences holds registered listeners weakly.
         */
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> value = read() }

        override fun onActive() {
            // Reading first gives a new observer the current values even if nothing changes
            // afterward.
            value = read()
            preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun onInactive() {
            // Sends no updates while unobserved; the next onActive re-reads, so changes made in
            // the meantime still arrive.
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private fun read() = AuthInfo(
        pin = preferences.getString(KEY_PIN, null) ?: "",
        temporaryPassword = preferences.getString(KEY_TEMPORARY_PASSWORD, null) ?: "",
        isFacebook = preferences.getBoolean(KEY_FACEBOOK, false)
    )

    private companion object {
        const val NAME = "secure_preferences"
        const val KEY_PIN = "pin"
        const val KEY_TEMPORARY_PASSWORD = "temporaryPassword"
        const val KEY_FACEBOOK = "isFacebook"
    }
}
