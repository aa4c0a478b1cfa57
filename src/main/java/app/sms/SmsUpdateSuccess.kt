package app.sms

/**
 * The server accepted the new settings; all instances are equal.
 */
internal data class SmsUpdateSuccess(
    val unit: Unit = Unit,
) : SmsUpdateResult()
