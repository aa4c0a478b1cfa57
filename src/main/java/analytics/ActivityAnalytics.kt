/*
 * Sends events and screen views to the Firebase Analytics instance for the given context.
 * trackScreen reports a screen as a SCREEN_VIEW event carrying the screen name and class.
 */
package analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * [AnalyticsTracker] backed by Firebase Analytics.
 */
class ActivityAnalytics(context: Context) : AnalyticsTracker {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun logEvent(name: String, params: Bundle?) {
        firebaseAnalytics.logEvent(name, params)
    }

    override fun trackScreen(activity: Activity, screenName: String, screenClassOverride: String?) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            // Without an override, the class is the activity's simple class name, e.g.
            // "MainActivity".
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClassOverride ?: activity.javaClass.simpleName)
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
