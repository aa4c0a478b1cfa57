/*
 * Retrofit declarations for the current user's saved cards: the list, a single card, the key, and
 * add, update and delete, each answered as LiveData of ApiResponse. The nested data classes are
 * the request and response bodies, with SerializedName mapping the snake_case field names.
 */
package io.parking.core.data.payments.cards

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
 * The user's saved cards.
 */
interface CardService {

    @GET("/v1/parking/users/me/cards")
    fun getCards(): LiveData<ApiResponse<List<Card>>>

    @GET("/v1/parking/users/me/cards/{id}")
    fun getCard(@Path("id") cardId: Long): LiveData<ApiResponse<Card>>

    /**
     * The key card details are protected with before they are sent.
     */
    @GET("/v1/parking/users/me/cards/key")
    fun getCardKey(): LiveData<ApiResponse<CardKey>>

    @POST("/v1/parking/users/me/cards")
    fun addCard(@Body body: AddCardBody): LiveData<ApiResponse<Card>>

    /**
     * Only the expiry, postal code and name of a saved card can change.
     */
    @PUT("/v1/parking/users/me/cards/{id}")
    fun updateCard(@Path("id") cardId: Long, @Body body: UpdateCardBody): LiveData<ApiResponse<Card>>

    @DELETE("/v1/parking/users/me/cards/{id}")
    fun deleteCard(@Path("id") cardId: Long): LiveData<ApiResponse<Unit>>

    /**
     * The response of getCardKey; CardRepository passes on only cardKey.
     */
    data class CardKey(
        @SerializedName("card_key") val cardKey: String
    )

    /**
     * The only body that carries the full number and CVV; cardKey goes with them, taken from
     * getCardKey.
     */
    data class AddCardBody(
        val number: String,
        val cvv: String,
        val month: Int,
        val year: Int,
        @SerializedName("postal_code") val postalCode: String?,
        val name: String?,
        @SerializedName("card_key") val cardKey: String?
    )

    data class UpdateCardBody(
        val month: Int,
        val year: Int,
        @SerializedName("postal_code") val postalCode: String?,
        val name: String?
    )
}
