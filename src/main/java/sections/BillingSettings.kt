package sections

import com.google.gson.annotations.SerializedName

/**
 * Billing part of the app settings; null when the server leaves the flag out.
 */
data class BillingSettings(
    @SerializedName("show_on_continue_in_rate_picker")
    val showOnContinueInRatePicker: Boolean? = null
)
