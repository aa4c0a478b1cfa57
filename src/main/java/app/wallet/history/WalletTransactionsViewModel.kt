/*
 * Passes a wallet id straight to WalletRepository and returns its LiveData of transaction
 * resources unchanged.
 */
package app.wallet.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class WalletTransactionsViewModel(private val repository: WalletRepository) : ViewModel() {
    fun getTransactions(walletId: Long): LiveData<Resource<List<Wallet.Transaction>>> = repository.getTransactions(walletId)
}
