package io.parking.core.data.space

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The numbered spaces of a zone, in pages ordered by number.
 */
interface SpaceService {

    @GET("/v1/parking/zones/{zone_id}/spaces")
    fun getSpaces(
        @Path("zone_id") zoneId: Long,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): LiveData<ApiResponse<List<Space>>>

    /**
     * 404 when the zone has no space with that number.
     */
    @GET("/v1/parking/zones/{zone_id}/spaces/{number}")
    fun getSpace(@Path("zone_id") zoneId: Long, @Path("number") spaceNumber: String): LiveData<ApiResponse<Space>>
}
