/*
 * Payload-free SMS event emitted after a settings update succeeds.
 */
package app.sms

internal data class Close(
    val unit: Unit = Unit,
) : SmsEvent()
