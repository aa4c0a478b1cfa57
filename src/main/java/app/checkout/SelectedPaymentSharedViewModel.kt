/*
 * Holds the checkout's payment selection and UI flags as LiveData, shared by the screens that
 * observe them, plus wallet details that callers set directly. Selections go through
 * setSelectedPaymentMethod, which posts at once except for PayPal, which first loads the user.
 * updatePaymentWithGPayToken fetches a PCI token from the user repository, saves it and exchanges
 * the Google Pay token through the payment repository. It then re-posts the current selection with
 * the resulting token attached. For a new-wallet purchase, walletInfo should be set before that
 * call. Network failures post a string resource id to errorMessage.
 */
package app.checkout

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.logging.Logger
import app.payment.PaymentMethod
import app.payment.EmptyPaymentItem
import app.payment.GooglePayPurchaseItem
import app.payment.PayPalPaymentItem
import app.payment.WalletPaymentItem
import app.wallet.WalletPagerAdapter
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import kotlinx.coroutines.launch

class SelectedPaymentSharedViewModel(
        private val userRepository: UserRepository,
        private val pciTokenRepository: PCITokenRepository,
        private val pciPaymentRepository: PCIPaymentRepository) : ViewModel() {

    /**
     * Written with postValue, so observers and reads of value see a new selection only after the
     * main thread dispatches it.
     */
    val selectedMethod = MutableLiveData<PaymentMethod>()

    val selectedCard = MutableLiveData<Card>()

    /**
     * Read only when building a new-wallet Google Pay purchase; if it is null, the purchase gets
     * zero and empty offer fields.
     */
    var walletInfo: WalletPagerAdapter.WalletItem? = null
        private set

    val loading = MutableLiveData<Boolean>()
    val showError = MutableLiveData<Boolean>()
    val buttonEnabled = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<Int>()

    var inProgress = false

    var wallet: Wallet? = null
        private set

    var chargeOptions: ChargeOptions? = null

    /** Set when checkout sends the user to pick a funding source for the wallet. */
    var fundingSourceRequested = false

    fun updateWallet(wallet: Wallet) {
        this.wallet = wallet
    }

    fun updateWalletInfo(wallet: WalletPagerAdapter.WalletItem) {
        walletInfo = wallet
    }

    /**
     * Clears progress, loading, the selection and the offer info, but leaves wallet, selectedCard,
     * chargeOptions and fundingSourceRequested as they are.
     */
    fun resetState() {
        inProgress = false
        loading.value = false
        selectedMethod.value = null
        walletInfo = null
    }

    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    fun setShowError(showError: Boolean) {
        this.showError.value = showError
    }

    fun setButtonEnabled(buttonEnabled: Boolean) {
        this.buttonEnabled.value = buttonEnabled
    }

    fun setSelectedCard(card: Card) {
        this.selectedCard.value = card
    }

    // PayPal selections are posted only once the user's PayPal id has been loaded
    fun setSelectedPaymentMethod(paymentMethod: PaymentMethod) {
        if (PaymentMethod.PaymentKind.PAYPAL != paymentMethod.type) {
            selectedMethod.postValue(paymentMethod)
        } else {
            // The user is loaded in viewModelScope; if the user or paypalId is null, nothing is
            // posted and the previous selection stays.
            viewModelScope.launch {
                val user = userRepository.loadAsync().data
                user?.paypalId?.let {
                    selectedMethod.postValue(PayPalPaymentItem(it.toLong()))
                }
            }
        }
    }

    /**
     * Returns the launched Job, so the caller gets it back at once while the token exchange runs.
     */
    fun updatePaymentWithGPayToken(gPayToken: String) = viewModelScope.launch {
        val pci = userRepository.getPCITokenAsync()
        // An error or missing data both post error_network and stop before any token is saved.
        if (pci.error != null) {
            Logger.error("${pci.error}: ${pci.message}")
            errorMessage.postValue(R.string.error_network)
            return@launch
        }
        if (pci.data == null) {
            errorMessage.postValue(R.string.error_network)
            return@launch
        }

        // The !! cannot fail here because the null case returned above; the token is saved before
        // the exchange request is made.
        pciTokenRepository.save(pci.data!!)
        val token = pciPaymentRepository.getPCITokenAsync(gPayToken)
        token.data?.let { pcitoken ->
            if (selectedMethod.value?.type == PaymentMethod.PaymentKind.NEW_WALLET) {
                var offerId: Long = 0L
                var type = ""
                var currency = ""
                var balance = 0F
                var cost = 0F
                var title = ""
                var color: Int? = null
                // These come from the current purchase only when it really is a
                // GooglePayPurchaseItem; otherwise cardId is null and cardType is empty.
                val cardId: Long? = (selectedMethod.value as? GooglePayPurchaseItem)?.purchaseData?.cardId
                val cardType: String = (selectedMethod.value as? GooglePayPurchaseItem)?.purchaseData?.cardType ?: ""

                // Without walletInfo, the defaults stay: offerId 0, empty strings, balance and
                // cost 0, color null.
                this@SelectedPaymentSharedViewModel.walletInfo?.let {
                    offerId = it.offerId
                    type = it.type ?: ""
                    currency = it.currency ?: ""
                    balance = it.balance ?: 0F
                    cost = it.cost
                    title = it.title ?: ""
                    color = it.color
                }
                val walletItem = WalletPurchaseData(cardId, cardType, offerId, type, currency, balance, cost, title, color, pcitoken.token)
                // This is posted, so selectedMethod.value still holds the old item right after
                // this line.
                setSelectedPaymentMethod(GooglePayPurchaseItem(walletItem))
                return@launch
            } else if (selectedMethod.value?.type == PaymentMethod.PaymentKind.WALLET) {
                (selectedMethod.value as? WalletPaymentItem)?.let {
                    val wallet = it.wallet
                    setSelectedPaymentMethod(WalletPaymentItem(wallet, pcitoken.token))
                }
                return@launch
            } else {
                // Any other kind, or no selection at all, becomes an EmptyPaymentItem carrying the
                // token, and then falls through to the check below.
                setSelectedPaymentMethod(EmptyPaymentItem(pcitoken.token))
            }
        }
        // Reached when the exchange returned no data, or after the else branch; an error there
        // still logs and posts error_network.
        if (token.data == null || token.error != null) {
            Logger.error("${token.error}: ${token.message}")
            errorMessage.postValue(R.string.error_network)
        }
    }


}
