/*
 * Confirms a parking payment for a quote. The fragment shows the fees and total of the quote's
 * first payment option and binds the quote details, then sends each pay click to one of several
 * flows. If the payment selector is hidden and the quote is not fully validated, the user must
 * first pick a payment type. Otherwise the method selected in the shared view model decides the
 * flow: a wallet reload dialog, a Google Pay request built from a total, currency and country
 * code, or confirmPayment. newInstance packs the arguments into the Bundle that the controller
 * reads.
 */
package app.checkout

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.confirm.QuoteDetailsBinder
import app.payment.confirm.WalletReloadDialog
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.WalletPurchaseData
import app.payment.EmptyPaymentItem
import app.payment.GooglePayPurchaseItem
import app.payment.WalletPaymentItem
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.payment.PaymentSelector
import account.AccountStore
import app.bottommenu.BottomMenuBuilder
import app.currency.CurrencyFormatter
import java.util.Locale

class ConfirmPaymentFragment(args: Bundle): ConfirmPaymentController(args) {

    @SuppressLint("MissingPermission")
    override fun onViewBound(view: View) {
        super.onViewBound(view)
    }

    /**
     * The listener reads the fragment's view at click time, so a click that arrives while no view
     * exists does nothing.
     */
    private val clickListener = View.OnClickListener { view?.let { proceedWithPayment(it) } }
    override val paymentClickListener: View.OnClickListener
        get() = clickListener

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_confirm_payment, container, false)

    override var screenName: String = "create_session_confirm_pay"

    override fun updateQuoteView(quote: Quote, view: View) {
        // Only the first payment option is used, and the fee view is filled only when both its
        // items and its total are present.
        val items = quote.paymentOptions?.firstOrNull()?.items
        val total = quote.paymentOptions?.firstOrNull()?.total

        if (items != null && total != null) {
            view.findViewById<FeeView>(R.id.fees_view)?.setFeesWithTotal(quote.currency, items, total)
        }

        QuoteDetailsBinder.bindQuoteDetails(this, quote, view)
        QuoteDetailsBinder.bindNewWalletButton(this, quote, view)
        QuoteDetailsBinder.bindConvenienceFee(this, view)
    }

    override fun refreshWalletView(view: View) {
    }

    fun proceedWithPayment(view: View) {
        // Without a visible selector and a fully validated quote, the payment type is chosen first
        if (view.findViewById<PaymentSelector>(R.id.payment_selector).visibility == View.GONE &&
            viewModel.quote.value?.isFullyValidated() != true) {
            // A wallet-only quote turns on multiple wallet offers, both for the accepted types
            // listed here and for the type that is chosen.
            val showMultipleWalletOffers = viewModel.quote.value?.isWalletOnly() == true
            val paymentOptions = getAcceptedPaymentTypes(showMultipleWalletOffers)
            // With fewer than two accepted types there is nothing to choose, so the first type is
            // applied directly and no menu is shown.
            if (paymentOptions.size < 2) {
                onPaymentTypeSelected(paymentOptions.first(), showMultipleWalletOffers)
                return
            }
            // The menu appears only while an activity is attached, but the method returns either
            // way, so no payment goes ahead until a type is selected.
            activity?.let {
                val builder = BottomMenuBuilder(it)
                builder.setTitle(null)
                builder.setItems(paymentOptions)
                // execute when a payment type is selected
                builder.setOnItemClickListener { _, which ->
                    onPaymentTypeSelected(
                        builder.items[which],
                        showMultipleWalletOffers
                    )
                }
                builder.build().show()
                builder.build()
            }
            return
        }

        val paymentItem = paymentSharedViewModel.selectedMethod.value

        val isEmptypaymentItem = paymentItem is EmptyPaymentItem

        // Stores in the account store whether the current selection is the empty payment item.
        AccountStore(sharedPreferences).isWalletEmpty = isEmptypaymentItem

        // A positive unit count is treated as a wallet reload, and the cast below relies on the
        // item being a WalletPaymentItem.
        val unitCount = paymentItem?.let { viewModel.walletRechargeCount(it, isExtendingSession) } ?: 0
        if (unitCount > 0) {
            // Wallet payment flow
            val walletPayment = paymentItem as WalletPaymentItem
            val chargeOptions =
                walletPayment.wallet.offer.chargeOptions.firstOrNull() as ChargeOptions?
            chargeOptions?.let {
                // The reload cost is the unit count times the per-unit fee of the first charge
                // option; for example, 3 units at 2.5 give 7.5, formatted in the offer's currency.
                val fee = unitCount * chargeOptions.fee
                val feeStr =
                    CurrencyFormatter.format(fee, walletPayment.wallet.offer.currency, activity!!)
                val thirdParty = walletPayment.wallet.thirdParty
                // The third-party value is compared with the lowercase enum name, so only the
                // string "googlepay" takes the Google Pay path.
                if (thirdParty != null && thirdParty == PaymentMethodTypes.GOOGLEPAY.name.lowercase(
                        Locale.ROOT
                    )) {
                    // Wallet: Google Pay flow
                    WalletReloadDialog.showWalletReloadDialog(this, feeStr, fun () {
                        val models = walletPayment.wallet.offer.acceptedCards
                        // Only the currency and the fee, which is stored as the balance, are read
                        // back from this purchase data for the payment request.
                        val wpData = WalletPurchaseData(
                            null,
                            "",
                            0L,
                            "",
                            walletPayment.wallet.offer.currency,
                            fee,
                            0.0f,
                            "",
                            null,
                            null
                        )
                        // The country code is uppercased with Locale.ROOT, so the result does not
                        // depend on the device locale; a missing code becomes an empty string.
                        requestPayment(
                            wpData.balance,
                            wpData.currency,
                            (operatorPreferences.countryCode ?: "").uppercase(Locale.ROOT),
                            models
                        )
                    })
                } else {
                    WalletReloadDialog.showWalletReloadDialog(this, feeStr, fun() {
                        confirmPayment(view)
                    })
                }
            }
        } else {
            // Other payment flows
            val purchaseData = (paymentItem as? GooglePayPurchaseItem)?.purchaseData
            // A selected item that is not a Google Pay purchase has null purchase data, so it is
            // confirmed directly unless it is the empty item.
            if (purchaseData?.cardType != "googlepay" && !isEmptypaymentItem) {
                confirmPayment(view)
            } else {
                val models = viewModel.quote.value?.let { getOfferAcceptedCards(it) } ?: emptyList()
                // An empty item pays the total of the quote's first payment option, while a Google
                // Pay item pays its own balance converted to Float.
                val total = when {
                    isEmptypaymentItem -> viewModel.quote.value?.paymentOptions?.firstOrNull()?.total!!
                    else -> purchaseData?.balance!!.toFloat()
                }
                val currency = when {
                    isEmptypaymentItem -> viewModel.quote.value?.currency!!
                    else -> purchaseData?.currency!!
                }
                requestPayment(
                    total,
                    currency,
                    (operatorPreferences.countryCode ?: "").uppercase(Locale.ROOT),
                    models
                )
            }
        }
    }

    companion object {
        fun newInstance(
            zoneName: String,
            zoneNumber: String,
            spaceOrLPN: String,
            quoteId: Long,
            sessionId: Long?,
            isQuickPark: Boolean,
            zoneSmsEnabled: Boolean?,
            fromActiveSessions: Boolean,
            addedCardId: Long?,
            showMultipleWalletOffers: Boolean,
            locationType: String,
            isCommercialZoneSelected: Boolean
        ): ConfirmPaymentFragment {
            return ConfirmPaymentFragment(
                Bundle().apply {
                    putLong("quote_id", quoteId)
                    putString("zoneName", zoneName)
                    putString("spaceOrLPN", spaceOrLPN)
                    putString("zoneNumber", zoneNumber)
                    putBoolean("isQuickPark", isQuickPark)
                    putBoolean("KEY_FROM_ACTIVE_SESSIONS", fromActiveSessions)
                    putBoolean("showMultipleWalletOffers", showMultipleWalletOffers)
                    putString("locationType", locationType)
                    // The nullable arguments are written only when they are present, so a reader
                    // can tell a missing key apart from a default value.
                    zoneSmsEnabled?.let { putBoolean("zoneSmsEnabled", zoneSmsEnabled) }
                    sessionId?.let { putLong("sessionId", sessionId) }
                    addedCardId?.let { putLong("addedCardId", addedCardId) }
                    putBoolean("isCommercialZoneSelected", isCommercialZoneSelected)
                }
             )
        }
    }
}
