/*
 * Builds an error-style ErrorMessages from plain text for MessageBanner.
 */
package app.messages

import app.error.ErrorMessages

object ShowErrorMessage {
    fun create(text: String): ErrorMessages = ErrorMessages.error(text)
}
