/*
 * Holds the operator settings as Gson reads them, with each field under its SerializedName key.
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * and keys absent from the JSON keep these defaults. Several fields are private and are read only
 * through getter functions or derived properties. sessionSettings swaps a missing block for its
 * own defaults, and lastLocation reads the default location list by index. Settings is another
 * name for the same class.
 */
package app.preferences

import app.config.DisplayDisclaimer
import app.config.FeatureFlags
import app.config.SessionNotificationThreshold
import com.google.gson.annotations.SerializedName
import io.parking.core.data.InAppLink
import map.legend.MapLegendPin
import sections.BillingSettings
import sections.ZoneSettings

/**
 * The operator's app configuration, downloaded from the settings endpoint. Every field has a
 * default, so AppSettings() stands for "nothing loaded yet".
 */
data class AppSettings(
    @SerializedName("min_version") val minVersion: Long = 0,
    @SerializedName("current_version") val currentVersion: Long = 0,
    @SerializedName("force_upgrade_versions") val forceUpgradeVersions: List<Long> = emptyList(),
    val countries: List<String> = emptyList(),
    @SerializedName("supported_languages") val supportedLanguages: List<String> = emptyList(),
    @SerializedName("account_key") val accountKey: String? = null,
    @SerializedName("country_code") private val countryCode: String? = null,
    @SerializedName("allowed_codes") private val allowedCodes: List<String>? = null,
    @SerializedName("contact_us_enabled") val contactUsEnabled: Boolean = false,
    @SerializedName("support_phone") val supportPhone: String? = null,
    @SerializedName("show_resources") private val resourcesShown: Boolean = false,
    @SerializedName("in_app_links") val inAppLinks: List<InAppLink>? = null,
    val enabled: Boolean = true,
    @SerializedName("find_parking_enabled") val findParkingEnabled: Boolean = false,
    @SerializedName("find_parking_zoom") val findParkingZoom: Double = 14.0,
    @SerializedName("nearby_zones_enabled") val nearbyZonesEnabled: Boolean = false,
    @SerializedName("nearby_enabled") val isNearbyEnabled: Boolean = false,
    @SerializedName("nearby_zones_radius") private val nearbyZonesRadius: Int = 1000,
    @SerializedName("follow_location") val followLocation: Boolean = false,
    @SerializedName("search_active") val searchActive: Boolean = false,
    @SerializedName("default_location") val defaultLocation: List<Double>? = null,
    @SerializedName("default_location_label") private val defaultLocationLabel: String? = null,
    @SerializedName("custom_city_name") val customCityName: String? = null,
    @SerializedName("map_style_uri") val mapStyleUri: String? = null,
    @SerializedName("static_pois_geo_json") val staticPoisGeoJson: String? = null,
    @SerializedName("map_legend_pins") val mapLegendPins: List<MapLegendPin>? = null,
    @SerializedName("display_disclaimer") val displayDisclaimer: DisplayDisclaimer? = null,
    @SerializedName("setup_complete") private val setupComplete: Boolean = false,
    val validated: Boolean = false,
    @SerializedName("requires_alphanumeric_plates") private val alphanumericPlates: Boolean? = null,
    @SerializedName("card_hidden") private val cardHidden: Boolean = false,
    @SerializedName("review_enabled") private val reviewEnabled: Boolean = false,
    @SerializedName("operator_enabled") val operatorEnabled: Boolean = false,
    @SerializedName("billing_settings") val billingSettings: BillingSettings? = null,
    @SerializedName("zone_settings") val zoneSettings: ZoneSettings? = null,
    @SerializedName("feature_flags") val featureFlags: FeatureFlags? = null,
    @SerializedName("session_settings") private val sessionSettingsOrNull: SessionSettings? = null,
    @SerializedName("session_notification_thresholds") val sessionNotificationThresholds: List<SessionNotificationThreshold>? = null
) {
    // Mirrors enabled, which unlike most flags here defaults to true, so settings without that key
    // count as enabled.
    val isEnabled: Boolean
        get() = enabled

    // Never null: an absent session_settings block yields SessionSettings() with
    // usePurchasedEndTime false.
    val sessionSettings: SessionSettings
        get() = sessionSettingsOrNull ?: SessionSettings()

    /**
     * The last map position to start from: the default location, or (0, 0) without one.
     */
    val lastLocation: Pair<Double, Double>
        get() = Pair(defaultLocation?.getOrNull(0) ?: 0.0, defaultLocation?.getOrNull(1) ?: 0.0)

    // Returns the same value as the public findParkingEnabled property.
    fun isFindParkingEnabled(): Boolean = findParkingEnabled

    fun showResources(): Boolean = resourcesShown

    // False until the server sends setup_complete as true.
    fun isSetupComplete(): Boolean = setupComplete

    fun isCardHidden(): Boolean = cardHidden

    fun isReviewEnabled(): Boolean = reviewEnabled

    /**
     * Null when the settings do not say; the plate check then stays off.
     */
    fun requiresAlphanumericPlates(): Boolean? = alphanumericPlates

    // The next three getters return null when the key is absent, since their fields default to
    // null.
    fun getDefaultLocationLabel(): String? = defaultLocationLabel

    fun getCountryCode(): String? = countryCode

    fun getAllowedCodes(): List<String>? = allowedCodes

    /**
     * Search radius for nearby zones, in metres.
     */
    fun getNearbyZonesRadius(): Int = nearbyZonesRadius

    // Nested session_settings block; its one flag defaults to false when the key is missing.
    data class SessionSettings(
        @SerializedName("use_purchased_end_time") val usePurchasedEndTime: Boolean = false
    )
}

/**
 * The settings as the find-parking screens name them.
 */
typealias Settings = AppSettings
