/*
 * Payload-free SMS event emitted once an update succeeds or fails.
 */
package app.sms

internal data class HideProgress(
    val unit: Unit = Unit,
) : SmsEvent()
