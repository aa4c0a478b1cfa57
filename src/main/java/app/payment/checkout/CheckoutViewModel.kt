/*
 * Gathers cards, wallets and the user from their repositories into one ViewState, exposed through
 * state. Each fetch call adds a repository LiveData as a source of the mediator. Every non-null
 * emission is wrapped in an action and folded into currentState by PaymentStateReducer, and the
 * result is stored and pushed to observers. setHasGPay edits the state directly, while
 * updateWalletForPayment returns the repository LiveData without touching the state.
 */
package app.payment.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.payment.PaymentMethod
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class CheckoutViewModel(
    private val repository: CardRepository,
    private val userRepository: UserRepository,
    val walletRepository: WalletRepository
) : ViewModel() {
    /**
     * A getter, so declaring it before stateLiveData is fine: it reads the field only when
     * accessed.
     */
    val state get() = stateLiveData
    private val stateLiveData = MediatorLiveData<ViewState>()
    /**
     * Holds the latest reduced state so each reducer call builds on earlier results; it starts
     * with null resources and hasGPay false.
     */
    private var currentState: ViewState =
        ViewState()
    private val reducer =
        PaymentStateReducer()

    private fun onWalletsResult(result: Resource<List<Wallet>>?) {
        // Null emissions are dropped and leave the state unchanged.
        result?.let {
            val newState = reducer.reduce(
                currentState,
                PaymentStateReducer.Companion.ActionAvailableWalletsFetched(it)
            )
            updateState(newState)
        }
    }

    private fun onCardsResult(result: Resource<List<Card>?>?) {
        result?.let {
            val newState = reducer.reduce(
                currentState,
                PaymentStateReducer.Companion.ActionAvailableCardsFetched(it)
            )
            updateState(newState)
        }
    }

    private fun onUserResult(result: Resource<User>?) {
        result?.let {
            val newState = reducer.reduce(
                currentState,
                PaymentStateReducer.Companion.ActionUserFetched(it)
            )
            updateState(newState)
        }
    }

    private fun updateState(newState: ViewState) {
        currentState = newState
        stateLiveData.setValue(currentState)
    }

    /**
     * Sources are never removed here, so later repository emissions keep updating the state while
     * the ViewModel lives.
     */
    fun fetchCards() = stateLiveData.addSource(repository.getAll()) {
        // Rebuilds the Resource as Resource<List<Card>?> for the card action, copying status,
        // data, message and error.
        onCardsResult(Resource<List<Card>?>(it.status, it.data, it.message, it.error))
    }

    fun fetchWallets() =
        stateLiveData.addSource(walletRepository.getWallets(true)) {
            onWalletsResult(it)
        }

    fun fetchUser() =
        stateLiveData.addSource(userRepository.load(true)) {
            onUserResult(it)
        }

    fun setHasGPay(hasGPay: Boolean) {
        // Skips the reducer and copies only hasGPay, keeping the fetched resources.
        updateState(currentState.copy(hasGPay = hasGPay))
    }

    fun updateWalletForPayment(
        walletId: Long,
        paymentItem: PaymentMethod,
        enabled: Boolean,
        limit: Float?
    ): LiveData<Resource<Wallet>> {
        // Not added as a source, so the update result never reaches state; the caller must observe
        // it.
        return walletRepository.updateWallet(
            walletId,
            paymentItem.paymentData,
            enabled, limit
        )
    }


    /**
     * Each resource stays null until its source first emits a non-null Resource.
     */
    data class ViewState(
        val availableCards: Resource<List<Card>?>? = null,
        val availableWallets: Resource<List<Wallet>>? = null,
        val user: Resource<User>? = null,
        val hasGPay: Boolean = false
    )
}
