/*
 * Turns plain text into an ErrorMessages through ErrorMessages.create.
 */
package notifications

import app.error.ErrorMessages

object AppNotification {
    fun create(text: String): ErrorMessages = ErrorMessages.create(text)
}
