package io.parking.core.data.user

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user. A user signs in either by phone or by e-mail; the other may be added to the
 * profile.
 */
data class User(
    val id: Long?,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("paypal_id") val paypalId: Long? = null,
    @SerializedName("user_settings") val settings: UserSettings? = null
) {
    val userSettings: UserSettings
        get() = settings ?: UserSettings()
}

/**
 * How the user signs in: by phone when the account has a phone number, else by e-mail.
 */
enum class UserType {
    PHONE, EMAIL
}

val User.userType: UserType?
    get() = when {
        !phone.isNullOrEmpty() -> UserType.PHONE
        !email.isNullOrEmpty() -> UserType.EMAIL
        else -> null
    }

/**
 * The user's SMS choices. A choice never made reads as NEVER_SET.
 */
data class UserSettings(
    @SerializedName("sms_receipt_prefs") private val receiptPrefs: SmsPreferences? = null,
    @SerializedName("sms_reminder_prefs") private val reminderPrefs: SmsPreferences? = null
) {
    val smsReceiptPrefs: SmsPreferences
        get() = receiptPrefs ?: SmsPreferences.NEVER_SET

    val smsReminderPrefs: SmsPreferences
        get() = reminderPrefs ?: SmsPreferences.NEVER_SET
}

enum class SmsPreferences {
    @SerializedName("enabled") ENABLED,
    @SerializedName("disabled") DISABLED,
    @SerializedName("never_set") NEVER_SET
}

fun SmsPreferences.isEnabled(): Boolean = this == SmsPreferences.ENABLED

fun SmsPreferences.isDisabled(): Boolean = this == SmsPreferences.DISABLED

fun SmsPreferences.isNeverSet(): Boolean = this == SmsPreferences.NEVER_SET

@JvmName("isEnabledPrefs")
fun isEnabled(prefs: SmsPreferences): Boolean = prefs.isEnabled()

@JvmName("isDisabledPrefs")
fun isDisabled(prefs: SmsPreferences): Boolean = prefs.isDisabled()

@JvmName("isNeverSetPrefs")
fun isNeverSet(prefs: SmsPreferences): Boolean = prefs.isNeverSet()

/**
 * Client token that opens the PayPal linking page.
 */
data class PayPalToken(val token: String)
