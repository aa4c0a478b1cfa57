/*
 * Gson-read feature switches; the nullable zone flag lets absence differ from an explicit false.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class FeatureFlags(
    @SerializedName("quick_park_use_purchased_end_time") val quickParkUsePurchasedEndTime: Boolean = false,
    @SerializedName("show_alphanumeric_for_enter_zone") val showAlphanumericForEnterZone: Boolean? = null
)
