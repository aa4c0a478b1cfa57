/*
 * Collects card networks, price, country and currency, and turns them into Google Pay request
 * JSON. It also builds a production-environment PaymentsClient.
 */
package googlepay

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Builds the JSON of Google Pay's IsReadyToPayRequest and PaymentDataRequest (API version 2.0) for
 * card payments. Card networks arrive as the app's lower-case card types ("visa") and are sent
 * upper-case ("VISA").
 */
class GooglePayRequest {
    /**
     * Used until setAllowedCardNetworks is called.
     */
    private var allowedCardNetworks = listOf("AMEX", "DISCOVER", "MASTERCARD", "VISA")
    private var totalPrice = "0"
    private var countryCode = "US"
    private var currencyCode = "USD"

    fun setAllowedCardNetworks(networks: List<String>) {
        // For example, ["visa", "amex"] becomes ["VISA", "AMEX"]. Locale.ROOT keeps the
        // upper-casing the same on every device locale.
        allowedCardNetworks = networks.map { it.uppercase(Locale.ROOT) }
    }

    fun setTotalPrice(price: String) {
        totalPrice = price
    }

    fun setCountryCode(code: String) {
        countryCode = code
    }

    fun setCurrencyCode(code: String) {
        currencyCode = code
    }

    /**
     * Both request types carry the card's auth methods and networks. Only PaymentData adds
     * tokenization and transaction info.
     */
    fun toJson(type: GooglePayRequestType): JSONObject? {
        val card = JSONObject()
            .put("type", "CARD")
            .put("parameters", JSONObject()
                .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
                .put("allowedCardNetworks", JSONArray(allowedCardNetworks)))
        val request = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
        if (type == GooglePayRequestType.PaymentData) {
            // The token Google Pay returns is exchanged for a PCI token by the app afterwards.
            card.put("tokenizationSpecification", JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", JSONObject().put("gateway", GATEWAY)))
            // FINAL marks the price as one that will not change.
            request.put("transactionInfo", JSONObject()
                .put("totalPrice", totalPrice)
                .put("totalPriceStatus", "FINAL")
                .put("countryCode", countryCode)
                .put("currencyCode", currencyCode))
        }
        return request.put("allowedPaymentMethods", JSONArray().put(card))
    }

    companion object {
        private const val GATEWAY = "pci"

        /**
         * The client always uses the production Google Pay environment.
         */
        fun createPaymentsClient(activity: Activity): PaymentsClient =
            Wallet.getPaymentsClient(
                activity,
                Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
            )
    }
}
