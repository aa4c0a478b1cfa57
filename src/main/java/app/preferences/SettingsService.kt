/*
 * Retrofit declarations for one settings endpoint, once returning LiveData of ApiResponse and once
 * as a suspend call.
 */
package app.preferences

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface SettingsService {
    @GET("/v1/parking/settings")
    fun getSettings(): LiveData<ApiResponse<AppSettings>>

    @GET("/v1/parking/settings")
    suspend fun fetchSettings(): AppSettings
}
