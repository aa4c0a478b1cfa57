/*
 * Country and phone that replace loaded ones in RestoredSmsState.
 */
package app.sms

internal data class SmsRestoredState(
    val countryIso: String,
    val phone: String,
)
