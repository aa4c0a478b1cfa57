package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.cards.Card

/**
 * A prepaid wallet bought through an offer. The funding source used for reloads is the card, the
 * PayPal account or a third party such as "googlepay"; at most one of them is set.
 */
data class Wallet(
    val id: Long,
    val balance: Float,
    @SerializedName("recharge_amount") val rechargeAmount: Float,
    @SerializedName("auto_recharge") val autoRecharge: Boolean = false,
    val card: Card? = null,
    @SerializedName("paypal_id") val paypal_id: Long? = null,
    @SerializedName("third_party") val thirdParty: String? = null,
    val offer: Offer
) {

    /**
     * One entry of the wallet history. date is an ISO-8601 date-time with offset.
     */
    data class Transaction(
        val id: Long,
        val date: String,
        val type: Type,
        val amount: Float,
        @SerializedName("new_balance") val newBalance: Float
    ) {
        enum class Type {
            @SerializedName("debit") DEBIT,
            @SerializedName("credit") CREDIT,
            @SerializedName("adjustment") ADJUSTMENT,
            @SerializedName("refund") REFUND
        }
    }
}
