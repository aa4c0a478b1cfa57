/*
 * Binds the fee breakdown and end time of a chosen payment option into the confirm screen.
 * updateSelectedPayment looks up the option for a payment method in the current quote. It then
 * passes that option and the quote's fields to bindPaymentOption, which writes the fees and the
 * time into the view.
 */
package app.payment.confirm

import android.view.View
import app.checkout.ConfirmPaymentController
import app.payment.PaymentMethod
import app.resources.ViewIds
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.time.TimeView
import app.logging.Logger
import org.threeten.bp.OffsetDateTime

internal fun updateSelectedPayment(w: ConfirmPaymentController, selectedPayment: PaymentMethod) {
    val currentQuote = w.viewModel.quote.value
    // The error is logged whenever this chain yields null, so a missing option, a detached view or
    // no current quote all reach the elvis branch.
    w.viewModel.findPaymentOption(selectedPayment, currentQuote?.paymentOptions)?.let { option ->
        w.view?.let { view ->
            currentQuote?.let {
                bindPaymentOption(it.isWalletOnly, option, it.timezone, it.endTime, it.currency, view)
            }
        }
    } ?: Logger.error("No matching quote option ${selectedPayment.type} for quote: $currentQuote")
}

internal fun bindPaymentOption(
    isWalletOnly: Boolean,
    paymentOption: PaymentOption,
    timezone: String,
    endTime: OffsetDateTime,
    currency: String,
    view: View
) {
    val items = paymentOption.items
    val total = paymentOption.total

    // Wallet-only quotes pass a null total, so only the line items and currency go to the fee
    // view.
    if (isWalletOnly) {
        view.findViewById<FeeView>(ViewIds.feeView).setFeesWithTotal(currency, items, total = null)
    } else {
        view.findViewById<FeeView>(ViewIds.feeView).setFeesWithTotal(currency, items, total)
    }
    view.findViewById<TimeView>(ViewIds.timeView).timezone = timezone
    view.findViewById<TimeView>(ViewIds.timeView).endTime = endTime
}
