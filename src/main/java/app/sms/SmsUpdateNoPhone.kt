package app.sms

/**
 * An SMS option was turned on with no mobile number; nothing is sent.
 */
internal data class SmsUpdateNoPhone(
    val unit: Unit = Unit,
) : SmsUpdateResult()
