package app.payment2

import analytics.ActivityAnalytics
import analytics.AnalyticsTracker
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.di.Injector
import app.locale.LocaleUtils

/**
 * Base of the app's activities: injected on creation, and tracked as a screen when resumed.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract val screenName: String

    lateinit var analytics: AnalyticsTracker

    /**
     * The app's default shared preferences, where pending notifications are kept.
     */
    val notificationSource: SharedPreferences
        get() = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.applySelectedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Injector.inject(this)
        super.onCreate(savedInstanceState)
        analytics = ActivityAnalytics(this)
    }

    override fun onResume() {
        super.onResume()
        analytics.trackScreen(this, screenName, null)
    }

    fun trackEvent(name: String, params: Bundle?) {
        analytics.logEvent(name, params)
    }
}
