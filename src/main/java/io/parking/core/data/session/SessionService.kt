package io.parking.core.data.session

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The user's parking sessions.
 */
interface SessionService {

    /**
     * All sessions, newest first; with active=true only those not yet ended.
     */
    @GET("/v1/parking/sessions")
    fun getSessions(@Query("active") active: Boolean? = null): LiveData<ApiResponse<List<Session>>>

    @GET("/v1/parking/sessions/{id}")
    fun getSession(@Path("id") sessionId: Long): LiveData<ApiResponse<Session>>

    /**
     * Starts a session from a quote.
     */
    @POST("/v1/parking/sessions")
    fun startSession(@Body body: StartSessionBody): LiveData<ApiResponse<Session>>

    /**
     * Adds the time of a new quote to a running session.
     */
    @POST("/v1/parking/sessions/{id}/extend")
    fun extendSession(@Path("id") sessionId: Long, @Body body: ExtendSessionBody): LiveData<ApiResponse<Session>>

    @POST("/v1/parking/sessions/{id}/stop")
    fun stopSession(@Path("id") sessionId: Long): LiveData<ApiResponse<StopResponse>>

    /**
     * E-mails the session's receipt to the user.
     */
    @POST("/v1/parking/sessions/{id}/receipts")
    fun sendReceipts(@Path("id") sessionId: Long): LiveData<ApiResponse<Any>>

    data class StartSessionBody(
        @SerializedName("quote_id") val quoteId: Long,
        val payment: SessionRepository.PaymentData? = null,
        @SerializedName("validation_code") val validationCode: String? = null,
        val lat: Double? = null,
        val lng: Double? = null
    )

    data class ExtendSessionBody(
        @SerializedName("quote_id") val quoteId: Long,
        val payment: ExtensionPayment? = null
    )

    /**
     * How an extension is paid when not from the session's own payment method: a wallet reload
     * through a third party (its nonce), or Google Pay (the token as account id).
     */
    data class ExtensionPayment(
        @SerializedName("third_party_funding_source") val thirdPartyFundingSource: ThirdPartyFundingSource? = null,
        @SerializedName("payment_method_account_id") val paymentMethodAccountId: String? = null,
        @SerializedName("payment_type") val paymentType: String? = null
    )

    data class ThirdPartyFundingSource(
        @SerializedName("account_nonce") val accountNonce: String
    )

    /**
     * The session as it stands after stopping.
     */
    data class StopResponse(
        val session: Session
    )
}
