/*
 * Each lookup returns LiveData of ApiResponse; the nearby and by-number lookups take the caller's
 * coordinates.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse

/**
 * Zone lookups; ZoneServiceLegacy and ZoneServiceUisvc serve them under different path prefixes.
 */
interface ZoneService {
    /**
     * An override cannot redeclare defaults, so mapOnly's null default holds for every
     * implementation.
     */
    fun getNearbyZones(
        latitude: Double,
        longitude: Double,
        distance: Int?,
        offset: Int?,
        limit: Int?,
        mapOnly: Boolean? = null
    ): LiveData<ApiResponse<List<Zone>>>

    fun getZoneById(zoneId: Long): LiveData<ApiResponse<Zone>>

    fun getZoneByNumber(
        zoneNumber: String,
        latitude: Double,
        longitude: Double,
        mapOnly: Boolean?
    ): LiveData<ApiResponse<List<Zone>>>
}
