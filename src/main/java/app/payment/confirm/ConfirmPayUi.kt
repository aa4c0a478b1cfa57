/*
 * Picks which saved payment method the confirm-payment screen preselects and redraws the payment
 * area to match. Control starts at updatePaymentState. For a fully validated quote it only resets
 * the confirm button; otherwise it loads wallets, falling back to credit cards when no wallet
 * passes the filter or loading fails. Both loaders store their results on the controller (wallets,
 * cards), push the choice into paymentSharedViewModel and then call updateWalletViews. That method
 * reads the shared state and the current quote to toggle the selector, the setup label and the
 * wallet offer. The quote must already be in viewModel.quote, because the filters read it when
 * results arrive.
 */
package app.payment.confirm

import account.AccountStore
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import app.checkout.ConfirmPaymentController
import app.payment.PaymentMethod
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.quote.getValidWallets
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.WalletPaymentItem

fun ConfirmPaymentController.attemptLoadCreditCards() {
    // Every emission goes to handleCreditCards, where only success and error do anything; loading
    // states and null are ignored.
    viewModel.cards.reObserve(this) { res: Resource<List<Card>>? -> handleCreditCards(res) }
}

private fun ConfirmPaymentController.handleCreditCards(res: Resource<List<Card>>?) {
    if (res == null) return
    when (res.status) {
        // On failure no card is selected, but the views are still redrawn so the setup prompt can
        // appear.
        Status.ERROR -> updateWalletViews()
        Status.SUCCESS -> {
            val acceptedMethods: List<String>? = viewModel.quote.value?.getAcceptedPaymentMethods()
            // cards keeps the full unfiltered list, and updateWalletViews uses its emptiness to
            // decide on the setup prompt even when no card matches the quote.
            cards = res.data ?: emptyList()
            // A card passes only if its lowercased type appears in the quote's accepted methods;
            // with no quote or no method list, nothing passes. Example: accepted ["visa"] keeps a
            // card of type "VISA" and drops "AMEX".
            val filteredCards = res.data?.filter { card -> acceptedMethods?.contains(card.type.lowercase()) == true }
            val cardsList = filteredCards?.filter { card ->
                val lastUsedCardId = viewModel.getLastUsedCard()
                // With no remembered card every accepted card is kept; otherwise only the one
                // whose id equals the stored id is kept.
                lastUsedCardId == null || card.id == lastUsedCardId.toLong()
            }
            // Falls back to the first accepted card when the remembered one is not among them.
            // When no card is accepted this is null and the current selection is left untouched.
            val selectedCard: Card? = if (cardsList.isNullOrEmpty()) filteredCards?.firstOrNull() else cardsList.firstOrNull()

            if (selectedCard != null) {
                paymentSharedViewModel.setSelectedPaymentMethod(CardPaymentItem(selectedCard))
                paymentSharedViewModel.setSelectedCard(selectedCard)
            }
            updateWalletViews()
        }
        else -> {}
    }
}

fun ConfirmPaymentController.clearWalletSelection() {
    // Besides emptying the selection, auto-select is switched off in stored preferences, so the
    // Google Pay branch of updatePaymentState does not clear the selection again on a later visit.
    paymentSharedViewModel.setSelectedPaymentMethod(EmptyPaymentItem(""))
    AccountStore(sharedPreferences).isWalletAutoSelect = false
    updateWalletViews()
}

fun ConfirmPaymentController.attemptLoadPreferredWallet() {
    // An empty list means the quote names no wallets, and any wallet with a card, PayPal id or
    // third-party link is accepted instead.
    val walletIds = viewModel.quote.value?.getValidWallets() ?: emptyList()
    val walletsLiveData = viewModel.loadWallets()

    walletsLiveData.reObserve(this) { res: Resource<List<Wallet>>? ->
        if (res?.status == Status.SUCCESS) {
            wallets =
                res.data?.filter { wallet: Wallet ->
                    if (walletIds.isNotEmpty()) {
                        walletIds.contains(wallet.id)
                    } else {
                        wallet.card != null || wallet.paypal_id != null || wallet.thirdParty != null
                    }
                } ?: emptyList()

            // The first wallet that passes becomes the selection; when none passes, the screen
            // falls back to saved cards.
            if (wallets.isNotEmpty()) {
                val wallet = wallets.firstOrNull()
                if (wallet != null) {
                    paymentSharedViewModel.setSelectedPaymentMethod(WalletPaymentItem(wallet))
                    paymentSharedViewModel.updateWallet(wallet)
                }

                this.updateWalletViews()
            } else {
                attemptLoadCreditCards()
            }
        } else if (res?.status === Status.ERROR) {
            // A failed wallet request also falls back to cards, while loading states are ignored.
            attemptLoadCreditCards()
        }
    }
}

fun ConfirmPaymentController.resetConfirmButton() {
    val button = view?.findViewById<LoadingButton>(ViewIds.confirmButton)
    button?.buttonText = getStringOrEmpty(R.string.confirm_payment)
}

fun ConfirmPaymentController.updatePaymentState(quote: Quote?) {
    // A fully validated quote needs no payment choice, so only the button label is restored.
    if (quote?.isFullyValidated() == true) {
        resetConfirmButton()
        return
    }

    val walletOnly = quote?.isWalletOnly() == true
    if (walletOnly) {
        // For wallet-only quotes, wallets load only when some option carries wallet items;
        // otherwise nothing is loaded here.
        quote?.paymentOptions?.firstOrNull { option ->  option.walletItems?.isNotEmpty() == true }?.let {
            this@updatePaymentState.attemptLoadPreferredWallet()
        }
    } else {
        val paymentOption: PaymentOption? = quote?.paymentOptions?.firstOrNull()
        val googlePayAvailable = paymentOption?.paymentMethods?.firstOrNull { option ->
            val method = PaymentMethod.PaymentKind.GOOGLEPAY.toString().lowercase()
            option == method
        }
        // Example: Google Pay listed in the first option's methods and auto-select on means the
        // wallet choice is cleared instead of loading wallets or cards.
        val isAutoSelected = AccountStore(sharedPreferences).isWalletAutoSelect

        if (googlePayAvailable != null && isAutoSelected) {
            clearWalletSelection()
        } else {
            // Wallets are tried when any option has wallet items; otherwise cards load directly.
            quote?.paymentOptions?.firstOrNull { option ->  option.walletItems?.isNotEmpty() == true }?.let {
                this@updatePaymentState.attemptLoadPreferredWallet()
            } ?: attemptLoadCreditCards()
        }
    }
}

fun ConfirmPaymentController.shouldShowWalletOffer(quote: Quote?, selectedMethod: Boolean): Boolean {
    if (quote == null) {
        return false
    }

    val quoteWalletOnly = viewModel.quote.value?.isWalletOnly() == true
    // Parsed as (exactly one option and not in setup) or wallet-only. Example: one option with
    // selectedMethod false returns false, while the same quote with selectedMethod true goes on to
    // the checks below.
    val showWalletOnly = quote.paymentOptions?.size == 1 && !selectedMethod || quoteWalletOnly
    if (showWalletOnly) {
        return false
    }

    val showMultipleWalletOffers = args.getBoolean("showMultipleWalletOffers")
    val walletMethod: PaymentMethod? = paymentSharedViewModel.selectedMethod.value
    return when {
        // The offer needs the showMultipleWalletOffers argument, plus either no current selection
        // or the setup case; it then shows only if the quote has offer options.
        !(showMultipleWalletOffers && (walletMethod == null || selectedMethod)) -> false
        else -> {
            val offerOptions = quote.getOfferOptions()
            offerOptions.isNotEmpty()
        }
    }
}

fun ConfirmPaymentController.updateWalletViews() {
    // The submitting flag is cleared first so the screen leaves its busy state even on the early
    // returns below.
    viewModel.submitting.postValue(false)
    val quote = viewModel.quote.value
    val fullyValidated = quote?.isFullyValidated() == true

    if (fullyValidated) {
        resetConfirmButton()
        return
    }

    val walletView = view ?: return
    val walletOption = viewModel.quote.value?.isWalletOnly() == true
    val walletIds = viewModel.quote.value?.getValidWallets() ?: emptyList()
    // Parsed as (wallet-only and the quote names no wallets) or (not wallet-only and no cards
    // loaded). Example: a wallet-only quote with wallet ids [7] needs no setup even with no cards.
    val shouldSetup = walletOption && walletIds.isEmpty() || !walletOption && cards.isEmpty()

    if (shouldSetup) {
        val setupPaymentText = if (walletOption) R.string.setup_wallet else R.string.setup_payment

        // For wallet-only quotes the selector is hidden and the setup label shown only when
        // nothing is selected yet, so a chosen wallet keeps its view.
        if (walletOption) {
            val existingPayment = paymentSharedViewModel.selectedMethod.value
            if (existingPayment == null) {
                val paymentSelector = walletView.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                paymentSelector.isVisible = false
                val button = walletView.findViewById<LoadingButton>(ViewIds.confirmButton)
                button.buttonText = getStringOrEmpty(setupPaymentText)
            }
        } else {
            val paymentSelector = walletView.findViewById<PaymentSelector>(ViewIds.paymentSelector)
            paymentSelector.isVisible = false
            val button = walletView.findViewById<LoadingButton>(ViewIds.confirmButton)
            button.buttonText = getStringOrEmpty(setupPaymentText)
        }
    }

    if (walletOption) {
        this.refreshWalletView(walletView)
    }

    // shouldSetup is passed as selectedMethod, so the setup case is what lets the offer pass the
    // single-option check.
    if (shouldShowWalletOffer(viewModel.quote.value, shouldSetup)) {
        val walletOfferView = walletView.findViewById<View>(ViewIds.newWallet)
        walletOfferView.isVisible = true
        val walletOfferText = walletOfferView.findViewById<TextView>(ViewIds.walletOfferText)
        // The offer string is filled with the locationType argument after
        // CurrencyFormatter.format, or with null when that argument is absent.
        val offerText = walletView.resources.getString(
            R.string.wallet_offer,
            args.getString("locationType")?.let { CurrencyFormatter.format(it) }
        )
        walletOfferText.text = offerText
    } else {
        val walletOfferView = walletView.findViewById<View>(ViewIds.newWallet)
        walletOfferView.isVisible = false
    }
}
