/*
 * Stores a review session counter in SharedPreferences and reads a last-asked instant; both return
 * 0 when nothing has been stored yet.
 */
package app.review

import android.content.SharedPreferences

class AppReviewPreferences(private val preferences: SharedPreferences) {

    companion object {
        private const val SESSION_COUNT = "appreview_session_count"
        private const val LAST_INSTANT_ASKED = "last_instant_asked"
    }

    fun getLastInstantAsked(): Long {
        return preferences.getLong(LAST_INSTANT_ASKED, 0)
    }

    fun getSessionCount(): Int {
        return preferences.getInt(SESSION_COUNT, 0)
    }

    fun setSessionCount(sessionCount: Int) {
        preferences.edit().putInt(SESSION_COUNT, sessionCount).apply()
    }
}
