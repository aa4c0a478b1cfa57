package app.wallet2

import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod

/**
 * preselectPending allows selectedPaymentItem to be applied by EditWalletController only once.
 */
class SharedEditWalletViewModel : ViewModel() {
    var selectedPaymentItem: PaymentMethod? = null
    var preselectPending = false
}
