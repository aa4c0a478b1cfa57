package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Every map entry becomes a query parameter, and Retrofit rejects null keys or values. Wildcards
 * are suppressed because Retrofit rejects the Map<String, ?> that Map<String, Any> compiles to.
 */
@JvmSuppressWildcards
interface RateService {

    @GET("/v1/parking/rates")
    fun getLegacyRate(@QueryMap params: Map<String, Any>): LiveData<ApiResponse<Rate>>

    @GET("/v1/parking/mobile-app-uisvc/rates")
    fun getRate(@QueryMap params: Map<String, Any>): LiveData<ApiResponse<Rate>>

}
