/*
 * Each wallet call is wrapped by resource into a NetworkUnboundResource, which turns the service's
 * ApiResponse LiveData into Resource LiveData. Unlike VehicleRepository there is no change
 * trigger: after createWallet or updateWallet, a LiveData already returned by getWallets or
 * getWallet is not refreshed, so callers must ask again.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionRepository.PaymentData
import io.parking.core.data.wallet.WalletService.CreateWalletBody
import io.parking.core.data.wallet.WalletService.UpdateWalletBody

/**
 * Wallets, their history and the wallet offers, read from the server on every request.
 */
class WalletRepository(
    private val appExecutors: AppExecutors,
    private val walletService: WalletService
) {

    /**
     * A getter rather than a stored value, so each read builds a new LiveData and starts a new
     * offers request.
     */
    val offers: LiveData<Resource<List<Offer>>>
        get() = resource { walletService.getOffers() }

    /**
     * Defaults to true; passing false sends include_credit=false.
     */
    fun getWallets(includeCredit: Boolean = true): LiveData<Resource<List<Wallet>>> =
        resource { walletService.getWallets(includeCredit) }

    fun getWallet(walletId: Long): LiveData<Resource<Wallet>> = resource { walletService.getWallet(walletId) }

    /**
     * paymentData may be null; both request bodies carry it as the payment field.
     */
    fun createWallet(offerId: Long, paymentData: PaymentData?, amount: Float, total: Float): LiveData<Resource<Wallet>> =
        resource { walletService.createWallet(CreateWalletBody(offerId, paymentData, amount, total)) }

    fun updateWallet(
        walletId: Long,
        paymentData: PaymentData?,
        autoRecharge: Boolean,
        rechargeAmount: Float?
    ): LiveData<Resource<Wallet>> =
        resource { walletService.updateWallet(walletId, UpdateWalletBody(paymentData, autoRecharge, rechargeAmount)) }

    fun getTransactions(walletId: Long): LiveData<Resource<List<Wallet.Transaction>>> =
        resource { walletService.getTransactions(walletId) }

    private fun <T> resource(call: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> {
        return object : NetworkUnboundResource<T>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<T>> = call()
        }.asLiveData()
    }
}
