package io.parking.core.data.wallet

import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment.PaymentMethod
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import java.util.Locale

/**
 * The payment item standing for the wallet's funding source: its card, its PayPal account or
 * Google Pay; null when the wallet has none.
 */
fun Wallet.getPaymentSelectorItem(): PaymentMethod? = when {
    card != null -> CardPaymentItem(card)
    paypal_id != null -> PayPalPaymentItem(paypal_id)
    thirdParty == PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) -> EmptyPaymentItem("")
    else -> null
}

@JvmName("paymentSelectorItemOf")
fun getPaymentSelectorItem(wallet: Wallet): PaymentMethod? = wallet.getPaymentSelectorItem()

/**
 * Everything that may fund the wallet's offer.
 */
fun Wallet.getAllAcceptedOfferPaymentTypes(): List<String> = offer.paymentMethods

@JvmName("allAcceptedOfferPaymentTypesOf")
fun getAllAcceptedOfferPaymentTypes(wallet: Wallet): List<String> = wallet.getAllAcceptedOfferPaymentTypes()
