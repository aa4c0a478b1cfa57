package io.parking.core.data.vehicle

import com.google.gson.annotations.SerializedName

/**
 * A saved vehicle. The jurisdiction that issued the plate is a country, optionally narrowed to a
 * subdivision such as "US-NY".
 */
data class Vehicle(
    val id: Long,
    @SerializedName("license_plate_number") val licensePlateNumber: String,
    val nickname: String? = null,
    val jurisdiction: Jurisdiction
) {
    data class Jurisdiction(
        val name: String,
        @SerializedName("country_code") val countryCode: String,
        val subdivision: String? = null
    ) {
        /**
         * The part after the country code, e.g. "NY" for "US-NY"; null without a subdivision.
         */
        fun toStateInitials(): String? = subdivision?.split("-")?.getOrNull(1)
    }
}
