package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentOptionKeys
import io.parking.core.data.wallet.Offer
import java.util.Locale

private val WALLET = PaymentOptionKeys.WALLET.name.lowercase(Locale.ROOT)
private val OFFER = PaymentOptionKeys.OFFER.name.lowercase(Locale.ROOT)
private const val VALIDATION = "validation"
private val CARD_TYPES = PaymentOption.PaymentOptionCreditCards.values().map { it.name.lowercase(Locale.ROOT) }

/**
 * True when only a wallet (an existing one or a new one bought through an offer) can pay.
 */
val Quote.isWalletOnly: Boolean
    @JvmName("isWalletOnlyProperty")
    get() = !paymentOptions.isNullOrEmpty() &&
            paymentOptions.all { option -> option.paymentMethods.all { it == WALLET || it == OFFER } }

fun Quote.isWalletOnly(): Boolean = isWalletOnly

/**
 * True when validation codes cover the whole price.
 */
fun Quote.isFullyValidated(): Boolean =
    paymentOptions?.any { it.paymentMethods.contains(VALIDATION) && it.total <= 0f } == true

/**
 * Every payment method name the quote's options accept; null when the quote has no options.
 */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.flatMap { it.paymentMethods }?.distinct()

@JvmName("acceptedPaymentMethodsOf")
fun Quote.getAcceptedPaymentMethods(): List<String>? = acceptedPaymentMethods

@JvmName("acceptedPaymentMethodsFor")
fun getAcceptedPaymentMethods(quote: Quote): List<String>? = quote.acceptedPaymentMethods

/**
 * The card types the quote accepts directly.
 */
val Quote.acceptedCards: List<String>
    get() = acceptedPaymentMethods.orEmpty().filter { it in CARD_TYPES }

/**
 * The options that buy a new wallet through an offer.
 */
val Quote.offerOptions: List<PaymentOption>
    get() = paymentOptions.orEmpty().filter { it.offer != null }

@JvmName("offerOptionsOf")
fun Quote.getOfferOptions(): List<PaymentOption> = offerOptions

/**
 * The card types the offers of this quote accept.
 */
val Quote.offerAcceptedCards: List<String>
    get() = offerOptions.flatMap { it.offer?.acceptedCards.orEmpty() }.distinct()

@JvmName("offerAcceptedCardsOf")
fun Quote.getOfferAcceptedCards(): List<String> = offerAcceptedCards

@JvmName("offerAcceptedCardsFor")
fun getOfferAcceptedCards(quote: Quote): List<String> = quote.offerAcceptedCards

/**
 * Every payment method that may fund one of the quote's offers.
 */
val Quote.allAcceptedOfferPaymentTypes: List<String>
    get() = offerOptions.flatMap { it.offer?.paymentMethods.orEmpty() }.distinct()

@JvmName("allAcceptedOfferPaymentTypesFor")
fun getAllAcceptedOfferPaymentTypes(quote: Quote): List<String> = quote.allAcceptedOfferPaymentTypes

/**
 * The offer with the given id among the quote's offer options.
 */
fun Quote.getAcceptedOfferPaymentMethods(offerId: Long): Offer? =
    offerOptions.firstOrNull { it.offer?.id == offerId }?.offer

/**
 * The payment methods a new session in this quote may use.
 */
fun getAcceptedPaymentTypes(quote: Quote): List<String> = quote.acceptedPaymentMethods.orEmpty()

/**
 * The options paid from an existing wallet; null when the quote has no options.
 */
fun Quote.getWalletOption(): List<PaymentOption>? = paymentOptions?.filter { it.paymentMethods.contains(WALLET) }

/**
 * Ids of the wallets that may pay the quote.
 */
@JvmName("validWalletsOf")
fun Quote.getValidWallets(): List<Long> = getWalletOption().orEmpty().flatMap { it.walletItems.orEmpty() }.distinct()

@JvmName("validWalletsFor")
fun getValidWallets(quote: Quote): List<Long> = quote.getValidWallets()

/**
 * The reload state of the wallet option, indexed by WalletFlagsOrder; empty without a wallet
 * option.
 */
fun getWalletFlags(quote: Quote): List<Boolean> =
    quote.getWalletOption()?.firstOrNull()?.let {
        listOf(it.rechargeRequired, it.autoRechargeEnabled, it.hasFundingSource)
    } ?: emptyList()
