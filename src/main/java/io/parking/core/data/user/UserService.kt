package io.parking.core.data.user

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.PCIToken
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT

/**
 * The signed-in user's own record. Null fields are left out of the bodies.
 */
interface UserService {

    @GET("/v1/parking/users/me")
    fun getUser(): LiveData<ApiResponse<User>>

    @GET("/v1/parking/users/me")
    fun getUserAsync(): Single<User>

    @GET("/v1/parking/users/me")
    suspend fun fetchUser(): User

    /**
     * Only the fields given change; the answer echoes the user's contact fields.
     */
    @PUT("/v1/parking/users/me")
    fun update(@Body updates: UserUpdates): LiveData<ApiResponse<UserUpdates>>

    @DELETE("/v1/parking/users/me")
    fun deleteAccount(): LiveData<ApiResponse<Unit>>

    @GET("/v1/parking/users/me/paypal/token")
    fun getPayPalToken(): LiveData<ApiResponse<PayPalToken>>

    @DELETE("/v1/parking/users/me/paypal")
    fun deletePayPal(): LiveData<ApiResponse<Unit>>

    /**
     * A short-lived token for the card vault service.
     */
    @GET("/v1/parking/users/me/pci-token")
    suspend fun getPCIToken(): PCIToken

    data class UserUpdates(
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        val phone: String? = null,
        val email: String? = null,
        @SerializedName("user_settings") val userSettings: UserSettings? = null
    )

    /**
     * Registration after a confirmed code; sent to the auth service.
     */
    data class CreateUserBody(
        val email: String? = null,
        @SerializedName("phone_number") val phoneNumber: String? = null,
        @SerializedName("confirmation_token") val confirmationToken: String?,
        val pin: String
    )
}
