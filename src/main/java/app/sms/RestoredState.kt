package app.sms

import io.parking.core.data.user.UserType

/**
 * Emitted instead of SmsUiState; carries no toggle states, only user type and phone.
 */
internal data class RestoredSmsState(
    val userType: UserType?,
    val countryIso: String,
    val phone: String
) : SmsEvent()
