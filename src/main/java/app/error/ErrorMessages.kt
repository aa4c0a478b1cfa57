package app.error

import app.messages.MessageBanner

/**
 * What a message banner shows: its text, optional colours and background, and an optional info
 * icon with its tap action.
 */
class ErrorMessages(
    val message: String = "",
    val bodyBgcolor: Int? = null,
    val bodyTxtColor: Int? = null,
    val infoIcon: Int? = null,
    val infoClick: ((MessageBanner) -> Unit)? = null,
    val closeTxtColor: Int? = null,
    val isError: Boolean = false
) {

    /**
     * How long a banner stays on screen.
     */
    fun delayMillis(): Long = DELAY_MILLIS

    companion object {
        private const val DELAY_MILLIS = 3500L

        val ShowErrorMessage: app.messages.ShowErrorMessage
            get() = app.messages.ShowErrorMessage

        fun error(text: String) = ErrorMessages(message = text, isError = true)

        fun formattedError(text: String) = error(text)

        fun create(text: String) = ErrorMessages(message = text)

        fun fromText(text: String) = create(text)

        fun of(text: String) = create(text)
    }
}
