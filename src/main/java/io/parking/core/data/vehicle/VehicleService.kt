/*
 * Retrofit declarations for the vehicle endpoints; each call comes back as LiveData of
 * ApiResponse, and addVehicle and updateVehicle send the same VehicleBody, serialized by Gson
 * under the snake_case names from its annotations.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The user's saved vehicles.
 */
interface VehicleService {

    @GET("/v1/parking/users/me/vehicles")
    fun getVehicles(): LiveData<ApiResponse<List<Vehicle>>>

    /**
     * vehicleId fills the {id} segment of the path.
     */
    @GET("/v1/parking/users/me/vehicles/{id}")
    fun getVehicle(@Path("id") vehicleId: Long): LiveData<ApiResponse<Vehicle>>

    /**
     * Posting to the collection creates a vehicle, while putting to the {id} path replaces that
     * one; saveVehicle picks between them by whether the id is null.
     */
    @POST("/v1/parking/users/me/vehicles")
    fun addVehicle(@Body body: VehicleBody): LiveData<ApiResponse<Vehicle>>

    @PUT("/v1/parking/users/me/vehicles/{id}")
    fun updateVehicle(@Path("id") vehicleId: Long, @Body body: VehicleBody): LiveData<ApiResponse<Vehicle>>

    @DELETE("/v1/parking/users/me/vehicles/{id}")
    fun deleteVehicle(@Path("id") vehicleId: Long): LiveData<ApiResponse<Void>>

    /**
     * subdivision is the full code, e.g. "US-NY"; null for the country alone.
     */
    data class VehicleBody(
        @SerializedName("license_plate_number") val licensePlateNumber: String,
        val nickname: String?,
        @SerializedName("country_code") val countryCode: String,
        val subdivision: String?
    )
}
