/*
 * Implements the same ZoneService contract as the other Retrofit declaration, with identical
 * method shapes and query names, but every path sits under mobile-app-uisvc. Callers holding a
 * ZoneService get the same signatures whichever of the two stands behind it. Null query values are
 * dropped by Retrofit, as usual.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ZoneServiceUisvc : ZoneService {

    @GET("/v1/parking/mobile-app-uisvc/zones")
    override fun getNearbyZones(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("distance") distance: Int?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
        @Query("map_only") mapOnly: Boolean?
    ): LiveData<ApiResponse<List<Zone>>>


    @GET("/v1/parking/mobile-app-uisvc/zones/{id}")
    override fun getZoneById(@Path("id") zoneId: Long): LiveData<ApiResponse<Zone>>

    @GET("/v1/parking/mobile-app-uisvc/zones")
    override fun getZoneByNumber(
        @Query("number") zoneNumber: String,
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("map_only") mapOnly: Boolean?
    ): LiveData<ApiResponse<List<Zone>>>

}
