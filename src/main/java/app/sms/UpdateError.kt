/*
 * Payload-free update result, mapped to HideProgress and then NetworkError.
 */
package app.sms

internal data class UpdateError(
    val unit: Unit = Unit,
) : SmsUpdateResult()
