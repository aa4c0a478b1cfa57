package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

/**
 * A parking zone as the zone services return it. nearby and updated are local bookkeeping kept by
 * ZoneDao; distance is filled from the service or measured locally.
 */
data class Zone(
    val id: Long,
    val uuid: String,
    val number: String,
    val name: String,
    val type: String,
    @SerializedName("time_zone") val timeZone: String,
    @SerializedName("is_open") val isOpen: Boolean = false,
    val info: String? = null,
    val location: Location,
    val settings: Settings,
    val occupancy: Occupancy? = null,
    val notifications: List<Notification>? = null,
    var distance: Float = 0f
) {
    var nearby: Boolean = false
    var updated: Long = 0

    /**
     * Only zones parked by plate, by space or as a single lot can start a session.
     */
    fun isValidZoneType(): Boolean = type in VALID_TYPES

    data class Location(
        val lat: Double,
        val lng: Double,
        val address: String? = null,
        val city: String? = null,
        val state: String? = null,
        val country: String? = null
    )

    data class Settings(
        @SerializedName("parking_enabled") val parkingEnabled: Boolean = true,
        @SerializedName("sms_enabled") val smsEnabled: Boolean = false,
        @SerializedName("sms_receipts_enabled_by_default") val smsReceiptsEnabledByDefault: Boolean = false,
        @SerializedName("sms_reminders_enabled_by_default") val smsRemindersEnabledByDefault: Boolean = false,
        @SerializedName("is_commercial") val isCommercial: Boolean = false,
        @SerializedName("extensions_enabled") val extensionsEnabled: Boolean = false,
        @SerializedName("alpha_numeric_spaces_enabled") val alphaNumericSpacesEnabled: Boolean = false
    )

    data class Occupancy(
        val open: Boolean? = null,
        @SerializedName("occupancy_level") val occupancyLevel: OccupancyLevel? = null
    )

    /**
     * icon names the map image registered for the level.
     */
    enum class OccupancyLevel(val icon: String) {
        @SerializedName("high") HIGH("highAvailabilityZone"),
        @SerializedName("medium") MEDIUM("mediumAvailabilityZone"),
        @SerializedName("low") LOW("lowAvailabilityZone"),
        @SerializedName("no_data") NO_DATA("noAvailabilityDataZone")
    }

    companion object {
        private val VALID_TYPES = listOf("lpn", "space", "single")
    }
}

/**
 * A notice attached to a zone; message is HTML.
 */
data class Notification(
    var message: String
)
