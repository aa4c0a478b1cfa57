/*
 * Payload-free SMS event emitted when an update reports no phone.
 */
package app.sms

internal data class PhoneNumRequiredError(
    val unit: Unit = Unit,
) : SmsEvent()
