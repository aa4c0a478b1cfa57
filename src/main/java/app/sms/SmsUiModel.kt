/*
 * Full SMS screen state, emitted when no restored state was set before loading.
 */
package app.sms

import io.parking.core.data.user.UserType

internal data class SmsUiState(
    val isSmsReceiptsEnabled: Boolean,
    val isSmsRemindersEnabled: Boolean,
    val userType: UserType?,
    val userIso: String,
    val mobileNationalNumber: String,
) : SmsEvent()
