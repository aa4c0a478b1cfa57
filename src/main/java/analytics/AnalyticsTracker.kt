/*
 * Implementers supply logEvent and trackScreen, while trackEvent and event forward to logEvent
 * with the default null parameters. The companion's one-argument screen calls each hand the object
 * to Injector.inject and log nothing themselves. Only the two-argument track and Events.logEvent
 * forward an event name to a tracker.
 */
package analytics

import android.app.Activity
import android.os.Bundle
import app.di.Injector

/**
 * App analytics: events and screen views.
 */
interface AnalyticsTracker {

    fun logEvent(name: String, params: Bundle? = null)

    fun trackEvent(name: String, params: Bundle? = null) = logEvent(name, params)

    fun event(name: String) = logEvent(name)

    fun trackScreen(activity: Activity, screenName: String, screenClassOverride: String?)

    /**
     * The one-argument calls take the screen being set up and inject its dependencies.
     */
    companion object {
        val instance: Companion
            get() = this

        fun track(screen: Any) = Injector.inject(screen)

        fun register(screen: Any) = Injector.inject(screen)

        fun inject(screen: Any) = Injector.inject(screen)

        fun trackScreen(screen: Any) = Injector.inject(screen)

        fun trackVisibleScreen(screen: Any) = Injector.inject(screen)

        fun logScreenView(screen: Any) = Injector.inject(screen)

        fun setCurrentScreen(screen: Any) = Injector.inject(screen)

        fun track(analytics: AnalyticsTracker, event: String) = analytics.logEvent(event)
    }

    object Events {
        fun logEvent(analytics: AnalyticsTracker, event: String) = analytics.logEvent(event)
    }
}
