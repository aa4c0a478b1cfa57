/*
 * A single shared instance that logs a caught error as a warning under the given Timber tag.
 */
package tracking

import timber.log.Timber

/**
 * Records caught errors.
 */
class Tracker private constructor() {

    fun trackError(tag: String, throwable: Throwable) {
        Timber.tag(tag).w(throwable)
    }

    companion object {
        val INSTANCE = Tracker()
    }
}
