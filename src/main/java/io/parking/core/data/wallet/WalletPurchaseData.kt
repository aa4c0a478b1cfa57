package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName

/**
 * What is being bought when a wallet is funded: the card (or card type) paying, the offer, and the
 * amounts. gPayToken carries the exchanged Google Pay token when that is the funding source.
 */
data class WalletPurchaseData(
    @SerializedName("card_id") val cardId: Long?,
    @SerializedName("card_type") val cardType: String,
    @SerializedName("offer_id") val offerId: Long,
    val type: String?,
    val currency: String,
    val balance: Float,
    val cost: Float,
    val title: String?,
    val color: Int?,
    @SerializedName("google_pay_token") val gPayToken: String?
)
