/*
 * Queues messages on its own NotificationQueue and shows them; setMessage returns the builder, so
 * calls chain as setMessage(m).show().
 */
package messages

import android.app.Activity
import app.error.ErrorMessages
import notifications.NotificationQueue

/**
 * Shows one message banner.
 */
open class MessageBuilder(activity: Activity) {

    private val queue = NotificationQueue(activity)

    fun setMessage(message: ErrorMessages): MessageBuilder {
        queue.add(message)
        return this
    }

    fun show() {
        queue.show()
    }
}

/**
 * Adds no members and behaves exactly like MessageBuilder.
 */
class ErrorMessageBuilder(activity: Activity) : MessageBuilder(activity)
