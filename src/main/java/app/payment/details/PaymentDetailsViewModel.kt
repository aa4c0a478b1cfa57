/*
 * Passes calls straight to the repositories. createWallet hands over only the payment method's
 * paymentData with both amounts, and each read of userIdLiveData calls the user repository again.
 */
package app.payment.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod
import io.parking.core.data.Resource
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class PaymentDetailsViewModel(private val userRepository: UserRepository,
                              private val walletRepository: WalletRepository
) : ViewModel() {

    fun createWallet(offerId: Long, paymentItem: PaymentMethod,cost:Float, finalCost: Float): LiveData<Resource<Wallet>>{
        return walletRepository.createWallet(offerId, paymentItem.paymentData, cost, finalCost)
    }

    val userIdLiveData: LiveData<Long>
        get() = userRepository.getUserIdLiveData()
}
