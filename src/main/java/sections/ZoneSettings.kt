package sections

import com.google.gson.annotations.SerializedName

/**
 * Zone part of the app settings; a null flag leaves the choice to the feature flags.
 */
data class ZoneSettings(
    @SerializedName("show_alphanumeric_for_enter_zone")
    val showAlphanumericForEnterZone: Boolean? = null
)
