/*
 * Payload-free loader result that the SMS view model maps to NetworkError.
 */
package app.sms

internal data class SmsLoaderNetworkError(
    val unit: Unit = Unit,
) : SmsActionResult()
