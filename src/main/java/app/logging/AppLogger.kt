/*
 * Static logging facade that forwards to whatever logger setLogger installed, dropping every call
 * silently until one is set or after null is set. Each call wraps its text and tag, by default
 * "SearchSDK", in Message and Tag.
 */
package app.logging

import app.log.Logger2
import app.messages.Message
import app.messages.Tag

object AppLogger {

    private var logger: Logger2? = null

    @JvmStatic
    fun info(message: String, tag: String = "SearchSDK") {
        logger?.info(Tag(tag), Message(message))
    }

    @JvmStatic
    fun debug(message: String, tag: String = "SearchSDK") {
        logger?.debug(Tag(tag), Message(message))
    }

    @JvmStatic
    fun error(throwable: Throwable, message: String, tag: String = "SearchSDK") {
        logger?.error(Tag(tag), Message(message), throwable)
    }

    @JvmStatic
    fun verbose(message: String, tag: String = "SearchSDK") {
        logger?.verbose(Tag(tag), Message(message))
    }

    @JvmStatic
    fun warn(message: String, tag: String = "SearchSDK") {
        logger?.warn(Tag(tag), Message(message))
    }

    @JvmStatic
    fun warnThrowable(throwable: Throwable, message: String, tag: String = "SearchSDK") {
        logger?.warn(Tag(tag), Message(message), throwable)
    }

    @JvmStatic
    fun setLogger(logger: Logger2?) {
        this.logger = logger
    }
}
