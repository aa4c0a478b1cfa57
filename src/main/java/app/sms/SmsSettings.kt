/*
 * Loader result the view model caches and turns into SmsUiState or RestoredSmsState.
 */
package app.sms

import io.parking.core.data.user.UserType

internal data class SmsSettings(
    val userType: UserType?,
    val userSmsReceiptsEnabled: Boolean,
    val userSmsReminderEnabled: Boolean,
    val userIso: String,
    val phoneNationalNo: String,
) : SmsActionResult()
