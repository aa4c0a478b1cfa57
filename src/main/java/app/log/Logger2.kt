/*
 * Logging API. Implementations take Tag and Message values, while the companion offers
 * plain-string calls that go straight to Timber, whatever implementation is in use.
 */
package app.log

import app.messages.Message
import app.messages.Tag
import timber.log.Timber

/**
 * A log sink taking tagged messages. The companion logs straight to Timber.
 */
interface Logger2 {

    fun verbose(tag: Tag, message: Message)

    fun debug(tag: Tag, message: Message)

    fun info(tag: Tag, message: Message)

    /**
     * The throwable defaults to null, so a warning can be logged without one.
     */
    fun warn(tag: Tag, message: Message, throwable: Throwable? = null)

    fun error(tag: Tag, message: Message, throwable: Throwable? = null)

    companion object {
        fun error(throwable: Throwable, message: String) {
            // Logged at error level, with the throwable.
            Timber.e(throwable, message)
        }

        fun log(message: String) {
            Timber.i(message)
        }

        fun d(throwable: Throwable) {
            // A throwable logged at debug level, with no message.
            Timber.d(throwable)
        }
    }
}
