package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.Session
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Prices for parking: a quote for a zone (and space or vehicle) for a duration, or for extending
 * a session.
 */
interface QuoteService {

    @POST("/v1/parking/quotes")
    fun requestQuote(@Body body: QuoteRequest): LiveData<ApiResponse<Quote>>

    @GET("/v1/parking/quotes/{id}")
    fun getQuote(@Path("id") quoteId: Long): LiveData<ApiResponse<Quote>>

    /**
     * Applies a validation (discount) code to the quote; the answer is that quote (same id) with its totals lowered.
     */
    @POST("/v1/parking/quotes/{id}/validations")
    fun addValidationCode(@Path("id") quoteId: Long, @Body body: ValidationBody): LiveData<ApiResponse<Quote>>

    /**
     * Applies a validation code to a running session.
     */
    @POST("/v1/parking/sessions/{id}/validations")
    fun addValidationCodeToSession(@Path("id") sessionId: Long, @Body body: ValidationBody): LiveData<ApiResponse<Session>>

    /**
     * rateCreatedAt ties the quote to the rate the user saw; duration is in minutes. sessionId
     * asks for an extension of that session.
     */
    data class QuoteRequest(
        @SerializedName("rate_created_at") val rateCreatedAt: OffsetDateTime?,
        val duration: Long?,
        @SerializedName("zone_id") val zoneId: Long?,
        @SerializedName("vehicle_id") val vehicleId: Long?,
        @SerializedName("space_id") val spaceId: Long?,
        @SerializedName("session_id") val sessionId: Long?,
        @SerializedName("user_id") val userId: Long?,
        @SerializedName("calculation_option") val calculationOption: CalculationOption?
    )

    data class ValidationBody(
        @SerializedName("validation_code") val validationCode: String
    )

    /**
     * Errors the quote and rate requests report; errorType is the server's message for them.
     */
    enum class QuoteErrorType(val errorType: String) {
        ZONE_CLOSED("Zone closed"),
        INVALID_SESSION("Invalid session");

        fun getErrorString(): String = errorType
    }
}
