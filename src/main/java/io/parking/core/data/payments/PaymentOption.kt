package io.parking.core.data.payments

import com.google.gson.annotations.SerializedName
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.wallet.Offer

/**
 * One way to pay a quote. paymentMethods holds lowercase names: card types ("visa", ...),
 * "wallet", "offer", "paypal", "googlepay" or "validation". An offer option buys the given offer
 * (offerCost for offerBalance of credit); a wallet option lists the ids of the wallets that may pay
 * (walletItems) and the state of their reloads.
 */
data class PaymentOption(
    @SerializedName("payment_methods") val paymentMethods: List<String>,
    val total: Float,
    val adjustments: Float = 0f,
    val items: List<LineItem> = emptyList(),
    val offer: Offer? = null,
    @SerializedName("offer_balance") val offerBalance: Float? = null,
    @SerializedName("offer_cost") val offerCost: Float = 0f,
    @SerializedName("wallet_items") val walletItems: List<Long>? = null,
    @SerializedName("recharge_required") val rechargeRequired: Boolean = false,
    @SerializedName("auto_recharge_enabled") val autoRechargeEnabled: Boolean = false,
    @SerializedName("has_funding_source") val hasFundingSource: Boolean = false
) {
    enum class PaymentMethodTypes {
        CREDIT_CARD, PAYPAL, GOOGLEPAY
    }

    enum class PaymentOptionKeys {
        OFFER, WALLET
    }

    enum class PaymentOptionCreditCards {
        VISA, MASTERCARD, AMEX, DISCOVER
    }
}
