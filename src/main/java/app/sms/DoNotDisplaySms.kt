/*
 * Payload-free SmsActionFailure; its Unit field makes every instance equal.
 */
package app.sms

internal data class DoNotDisplaySms(
    val unit: Unit = Unit,
) : SmsActionFailure()
