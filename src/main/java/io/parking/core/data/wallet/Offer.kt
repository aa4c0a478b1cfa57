package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName

/**
 * A wallet product. paymentMethods lists what may fund it (card types, "paypal", "googlepay");
 * acceptedCards the card types alone. initialCharge is the first purchase, chargeOptions the
 * reload amounts.
 */
data class Offer(
    val id: Long,
    val name: String,
    val currency: String,
    @SerializedName("initial_charge") val initialCharge: ChargeOptions,
    @SerializedName("payment_methods") val paymentMethods: List<String> = emptyList(),
    @SerializedName("accepted_cards") val acceptedCards: List<String> = emptyList(),
    @SerializedName("charge_options") val chargeOptions: List<ChargeOptions> = emptyList()
) {
    /**
     * The reload amounts as the amount pickers list them.
     */
    val offerChargeOptions: List<ChargeOptions>
        get() = chargeOptions
}
