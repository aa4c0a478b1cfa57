package app.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps false for any
 * key missing from the JSON.
 */
data class DisplayDisclaimer(

    /**
     * DEFAULT IF NOT SENT = false
     */
    @field:SerializedName("show_on_new_session")
    val showOnNewSession: Boolean = false,

    /**
     * DEFAULT IF NOT SENT = false
     */
    @field:SerializedName("show_on_quick_park_here_again")
    val showOnQuickParkHereAgain: Boolean = false,

    /**
     * DEFAULT IF NOT SENT = false
     */
    @field:SerializedName("show_on_zone_info_park_here")
    val showOnZoneInfoParkHere: Boolean = false,

    /**
     * DEFAULT IF NOT SENT = false
     */
    @field:SerializedName("show_on_continue_in_rate_picker")
    val showOnContinueInRatePicker: Boolean = false
)
