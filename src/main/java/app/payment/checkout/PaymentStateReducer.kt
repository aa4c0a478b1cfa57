/*
 * Builds a new ViewState from a previous one and an action without changing the input. Each of the
 * three nested action types replaces one field with its payload through copy. Any other action, or
 * a null payload, returns the state as it was.
 */
package app.payment.checkout

import app.payment2.Action
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet

class PaymentStateReducer {
    fun reduce(
        state: CheckoutViewModel.ViewState,
        action: Action<*>
    ): CheckoutViewModel.ViewState {
        return when (action) {
            is ActionAvailableCardsFetched -> action.payload
                ?.let { state.copy(availableCards = it) } ?: state
            is ActionAvailableWalletsFetched -> action.payload
                ?.let { state.copy(availableWallets = it) } ?: state
            is ActionUserFetched -> action.payload?.let { state.copy(user = it) } ?: state
            else -> state
        }
    }

    companion object {
        /**
         * Declared inside the companion, so callers name them as PaymentStateReducer.Companion.X,
         * as CheckoutViewModel does.
         */
        data class ActionAvailableCardsFetched(val cards: Resource<List<Card>?>) :
            Action<Resource<List<Card>?>>(cards)
        data class ActionAvailableWalletsFetched(val wallets: Resource<List<Wallet>>) :
            Action<Resource<List<Wallet>>>(wallets)
        data class ActionUserFetched(val user: Resource<User>) :
            Action<Resource<User>>(user)
    }
}
