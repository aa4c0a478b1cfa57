/*
 * Payload-free SMS event emitted for load failures and failed updates.
 */
package app.sms

internal data class NetworkError(
    val unit: Unit = Unit,
) : SmsEvent()
