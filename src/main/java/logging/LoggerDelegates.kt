package logging

import tracking.Tracker

/**
 * Loggers of the app's areas, each reporting to a tracker.
 */
object LoggerDelegates {

    class AreaLogger(private val area: String, private val tracker: Tracker) {
        fun d(throwable: Throwable) = tracker.trackError(area, throwable)
    }

    fun getRatesLogger(tracker: Tracker) = AreaLogger("rates", tracker)
}
