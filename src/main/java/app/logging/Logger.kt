/*
 * Logs through Timber at three levels: errors, warnings with a throwable, and debug lines under a
 * tag.
 */
package app.logging

import timber.log.Timber

/**
 * App log, written through Timber.
 */
object Logger {

    fun error(message: String) {
        Timber.e(message)
    }

    fun log(throwable: Throwable) {
        // A throwable is logged as a warning, not an error.
        Timber.w(throwable)
    }

    fun log(tag: String, message: String) {
        // The tag applies to this one Timber call only.
        Timber.tag(tag).d(message)
    }
}
