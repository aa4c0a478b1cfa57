/*
 * Holds messages in first-in, first-out order and shows at most one MessageBanner at a time. Each
 * banner's exit callback starts the next one, and clear drops everything still waiting.
 */
package notifications

import android.app.Activity
import app.error.ErrorMessages
import app.messages.MessageBanner

/**
 * Shows queued banners one after another.
 */
class NotificationQueue(private val activity: Activity) {

    private val pending = ArrayDeque<ErrorMessages>()
    private var current: MessageBanner? = null

    fun add(vararg messages: ErrorMessages): NotificationQueue {
        pending.addAll(messages)
        return this
    }

    fun show() {
        if (current == null) showNext()
    }

    fun showMessage(message: ErrorMessages) {
        add(message).show()
    }

    fun clear() {
        pending.clear()
        val banner = current
        current = null
        banner?.exit()
    }

    private fun showNext() {
        val next = pending.removeFirstOrNull() ?: return
        val banner = MessageBanner(activity).message(next)
        // clear() sets current to null before calling exit, so this check stops a cleared banner
        // from starting the next one.
        banner.onExit = {
            if (current === banner) {
                current = null
                showNext()
            }
        }
        current = banner
        banner.show()
    }
}
