package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.termsconditions.TermsAndConditions
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Sign-in by one-time code: request a code, confirm it for a temporary password, then verify the
 * PIN (existing users) or create the user. Null fields are left out of the JSON bodies.
 */
interface AuthService {

    @POST("/v1/parking/auth/request")
    fun request(@Body body: RequestBody): LiveData<ApiResponse<Void>>

    @POST("/v1/parking/auth/confirm")
    fun confirm(@Body body: ConfirmationBody): LiveData<ApiResponse<ConfirmationResponse>>

    @POST("/v1/parking/auth/verify")
    fun verify(@Body body: VerifyPinBody): Single<CredentialsResponse>

    @POST("/v1/parking/auth/users")
    fun createUser(@Body body: io.parking.core.data.user.UserService.CreateUserBody): Single<CredentialsResponse>

    @POST("/v1/parking/auth/reset-pin")
    fun resetPin(@Body body: ResetPinBody): Completable

    @GET("/v1/parking/auth/documents")
    fun getDocumentsAsync(): Single<List<TermsAndConditions>>

    /**
     * How the code reaches the user. VOICE re-sends the code to the phone by a call.
     */
    enum class Method {
        EMAIL, PHONE, VOICE
    }

    data class RequestBody(
        val email: String? = null,
        @SerializedName("phone_number") val phoneNumber: String? = null,
        val retry: Boolean? = null
    )

    data class ConfirmationBody(
        val email: String? = null,
        @SerializedName("phone_number") val phoneNumber: String? = null,
        @SerializedName("confirmation_token") val confirmationToken: String
    )

    data class ConfirmationResponse(
        @SerializedName("login_id") val loginId: String,
        @SerializedName("temporary_password") val temporaryPassword: String,
        @SerializedName("existing_user") val existingUser: Boolean,
        @SerializedName("user_id") val userId: Long?
    )

    data class VerifyPinBody(
        val email: String? = null,
        @SerializedName("phone_number") val phoneNumber: String? = null,
        @SerializedName("confirmation_token") val confirmationToken: String?,
        val pin: String
    )

    data class ResetPinBody(
        val pin: String,
        @SerializedName("confirmation_token") val confirmationToken: String
    )

    /**
     * The user's id and password for the password grant of the token endpoint.
     */
    data class CredentialsResponse(
        @SerializedName("user_id") val userId: Long,
        val password: String
    )
}
