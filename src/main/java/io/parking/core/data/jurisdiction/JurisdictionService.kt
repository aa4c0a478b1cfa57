/*
 * Retrofit endpoint for the country and subdivision list that JurisdictionRepository loads.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface JurisdictionService {
    /**
     * Every country with its subdivisions.
     */
    @GET("/v1/parking/jurisdictions")
    fun getCountries(): LiveData<ApiResponse<List<Jurisdiction>>>
}
