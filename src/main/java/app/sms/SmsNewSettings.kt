/*
 * Requested SMS settings that saveSettings forwards to the updater with userType.
 */
package app.sms

internal data class SmsNewSettings(
    val nationalNumber: String,
    val mobileNumberWithCode: String,
    val smsReceiptsEnabled: Boolean,
    val smsRemindersEnabled: Boolean,
)
