/*
 * Handles a received quote on the create-session screen: it logs the quote, sets the park button
 * fee and, after a card check, decides how to continue. A quote that is wallet-only and whose
 * accepted methods lack the wallet key opens a bottom menu of the offer's payment types. A pick
 * from that menu first stores zone, space, vehicle and validation in parkingSelectionViewModel,
 * then hands the chosen type on. Any other quote with an accepted-method list creates the session
 * directly from the state.
 */
package app.createsession

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.checkout.ConfirmPaymentViewModel
import app.session.ui.createSession
import app.session.ui.updateParkButtonFee
import app.bottommenu.BottomMenuBuilder
import app.currency.CurrencyFormatter
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedCards
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.offerAcceptedCards
import io.parking.core.data.quote.offerOptions
import io.parking.core.ui.widgets.LoadingButton
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment

/**
 * Returning false leaves touches on the duration container unconsumed, so their normal handling
 * continues.
 */
private fun onDurationSelectionTouch(view: View, p1: MotionEvent): Boolean {
    return false
}

fun EntryFragment.showQuotesReceivedState(state: CreateSessionViewModel.ViewState, quote: Quote) {
    val acceptedPaymentMethods = quote.acceptedPaymentMethods
    // A quote without an accepted-method list leads to neither the menu nor session creation.
    if (acceptedPaymentMethods != null) {
        // Compares the lowercase name of the WALLET key against the accepted method strings.
        val hasAppleWallet = acceptedPaymentMethods.contains(PaymentOption.PaymentOptionKeys.WALLET.name.lowercase())
        // Whether any credit card type is accepted; the result is not used further
        var hasCard = false
        PaymentOption.PaymentOptionCreditCards.values().map { card ->
            hasCard = hasCard || acceptedPaymentMethods.contains(card.name.lowercase())
        }

        if (quote.isWalletOnly && !hasAppleWallet) {
            activity?.let { activity ->
                val locationLabel = viewModel.getLocationLabel(activity)
                // The body shows the first offer's initial charge, or 20.00 when it has none,
                // formatted in the quote currency.
                val defaultChargeAmount = quote.offerOptions.first().offer?.initialCharge?.value ?: 20.00f
                val currencyCode = quote.currency
                val amountStr = CurrencyFormatter.format(defaultChargeAmount, currencyCode, activity)

                val menuBuilder = BottomMenuBuilder(activity)
                val subtitle =
                    resources?.getString(R.string.wallet_required_body, getString(R.string.app_name), amountStr, locationLabel)

                val paymentMethods = toPaymentMenuItems(quote.allAcceptedOfferPaymentTypes)

                menuBuilder.setTitle(resources?.getString(R.string.wallet_required))
                menuBuilder.setBody(subtitle)
                menuBuilder.setButtonText(resources?.getString(R.string.wallet_setup_choice_text))
                menuBuilder.setHeaderLayout(R.layout.view_setup_wallet_alert)
                menuBuilder.setItemLayout(R.layout.view_menu_item_centered)
                menuBuilder.setItems(paymentMethods)
                // Saves the current selection before passing the tapped item's string and the
                // wallet-only flag on.
                menuBuilder.setItemClickListener { _, which ->
                    parkingSelectionViewModel.zone = state.selectedZone
                    parkingSelectionViewModel.space = state.selectedSpace
                    parkingSelectionViewModel.vehicle = state.selectedVehicle
                    parkingSelectionViewModel.validated = state.appSettings?.validated
                    onPaymentOptionSelected(menuBuilder.items[which] as String, quote.isWalletOnly)
                }
                menuBuilder.create().show()
                menuBuilder.create()
            }

        } else {
            createSession(state)
        }
    }
}

fun EntryFragment.showCreateSessionState(state: CreateSessionViewModel.ViewState) {
    analytics.logEvent(
            "create_session_quote_received",
            bundleOf(
                    "quote_available" to (state.quote != null),
                    "rate_available" to (state.rate != null)
            )
    )
    confirmPaymentViewModel.updateScreen(ConfirmPaymentViewModel.ScreenType.CREATE_SESSION_SCREEN)

    state.quote?.apply {
        // Checks both accepted card lists together; the quote is handled only once that task
        // completes, whatever its outcome.
        val paymentTokenTask = requestCardsCheck(acceptedCards + offerAcceptedCards)
        paymentTokenTask.addOnCompleteListener {
            showQuotesReceivedState(state, this)
        }
    }

    // Uses the first payment option's total as the fee, or 0.00 when there is none; the quote must
    // be non-null here.
    val charges = state.quote!!.paymentOptions?.firstOrNull()?.total ?: 0.00f
    updateParkButtonFee(charges)
    view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { v, event ->
        onDurationSelectionTouch(
                v,
                event
        )
    }

    // Takes the park button out of its loading state after the screen is updated.
    view?.findViewById<LoadingButton?>(R.id.parkButton)?.isLoading = false

}
