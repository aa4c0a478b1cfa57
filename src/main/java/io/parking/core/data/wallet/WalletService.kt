package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionRepository.PaymentData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The user's prepaid wallets and the offers to buy one.
 */
interface WalletService {

    /**
     * With include_credit=false, wallets without a balance are left out.
     */
    @GET("/v1/parking/users/me/wallets")
    fun getWallets(@Query("include_credit") includeCredit: Boolean): LiveData<ApiResponse<List<Wallet>>>

    @GET("/v1/parking/users/me/wallets/{id}")
    fun getWallet(@Path("id") walletId: Long): LiveData<ApiResponse<Wallet>>

    /**
     * Buys a wallet through an offer, paying total for amount of credit.
     */
    @POST("/v1/parking/users/me/wallets")
    fun createWallet(@Body body: CreateWalletBody): LiveData<ApiResponse<Wallet>>

    /**
     * Changes the funding source and the automatic reload.
     */
    @PUT("/v1/parking/users/me/wallets/{id}")
    fun updateWallet(@Path("id") walletId: Long, @Body body: UpdateWalletBody): LiveData<ApiResponse<Wallet>>

    @GET("/v1/parking/users/me/wallets/{id}/transactions")
    fun getTransactions(@Path("id") walletId: Long): LiveData<ApiResponse<List<Wallet.Transaction>>>

    @GET("/v1/parking/offers")
    fun getOffers(): LiveData<ApiResponse<List<Offer>>>

    data class CreateWalletBody(
        @SerializedName("offer_id") val offerId: Long,
        val payment: PaymentData?,
        val amount: Float,
        val total: Float
    )

    data class UpdateWalletBody(
        val payment: PaymentData?,
        @SerializedName("auto_recharge") val autoRecharge: Boolean,
        @SerializedName("recharge_amount") val rechargeAmount: Float?
    )
}
