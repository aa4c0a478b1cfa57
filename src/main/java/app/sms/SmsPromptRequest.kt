package app.sms

/**
 * Sent when an update starts; the view model shows it as progress.
 */
internal data class SmsPromptRequest(
    val unit: Unit = Unit,
) : SmsUpdateResult()
