/*
 * Declares the Retrofit call that posts form-encoded fields to the relative path "token" and
 * parses the JSON reply into TokenResponseBody by the serialized names. The nested grant types,
 * request keys and scopes supply the names and values that TokenClient puts into that field map.
 */
package io.parking.core.data.auth

import com.google.gson.annotations.SerializedName
import io.reactivex.Flowable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface TokenService {
    @FormUrlEncoded
    @Headers(
        "Content-Type: application/x-www-form-urlencoded",
        "Accept: application/json"
    )
    @POST("token")
    fun request(@FieldMap fields: Map<String, String>): Flowable<TokenResponseBody>

    /**
     * Each token field is null when its JSON key is absent, and TokenClient saves only the
     * non-null ones.
     */
    data class TokenResponseBody(
        @SerializedName("access_token")
        val accessToken: String? = null,

        @SerializedName("refresh_token")
        val refreshToken: String? = null,

        @SerializedName("id_token")
        val idToken: String? = null,

        @SerializedName("token_type")
        val tokenType: String?,

        @SerializedName("expires_in")
        val expiresIn: Long?,
        val scope: Scope
    )

    enum class GrantType {
        @SerializedName("password")
        PASSWORD,
        @SerializedName("refresh_token")
        REFRESH_TOKEN,
        @SerializedName("client_credentials")
        CLIENT_CREDENTIALS
    }

    object TokenRequestKeys {
        const val GRANT_TYPE = "grant_type"
        const val CLIENT_ID = "client_id"
        const val CLIENT_SECRET = "client_secret"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val REFRESH_TOKEN = "refresh_token"
        const val SCOPE = "scope"
    }

    enum class Scope(val value: String) {
        OFFLINE_ACCESS("offline_access"),
        MOBILE_PARKING("mobile:parking");

        companion object {
            /**
             * Joins scope values with single spaces, so (MOBILE_PARKING, OFFLINE_ACCESS) gives
             * "mobile:parking offline_access". With no scopes, reduceIndexed throws
             * UnsupportedOperationException.
             */
            fun stringFromList(vararg scopes: Scope): String = scopes.map { it.value }.reduceIndexed { index, acc, s ->
                if (index == 0) "$acc $s " else "$acc $s"
            }
        }
    }
}
