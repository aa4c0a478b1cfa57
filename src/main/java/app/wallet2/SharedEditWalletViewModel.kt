/*
 * Activity-scoped holder, obtained by EditWalletController from the activity's ViewModelProvider,
 * for a payment item to preselect once and a flag marking that preselection as still pending.
 */
package app.wallet2

import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod

class SharedEditWalletViewModel : ViewModel() {
    private var selectedPaymentItem: PaymentMethod? = null
    private var preselectPending = false

    fun getSelectedPaymentItem() = selectedPaymentItem
    fun setSelectedPaymentItem(item: PaymentMethod?) { selectedPaymentItem = item }
    fun isPreselectPending() = preselectPending
    fun setPreselectPending(pending: Boolean) { preselectPending = pending }
}
