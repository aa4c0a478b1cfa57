/*
 * Picks the add-payment action from whether the user chose a new wallet and whether wallets and
 * cards exist; when neither exists it logs and falls back to an error.
 */
package app.checkout

import app.log.Logger2

object PaymentActionResolver {

fun resolveAction(
    newWallet: Boolean,
    walletsPresent: Boolean,
    cardsPresent: Boolean
): PaymentMethodFragment.PaymentAddAction {

    if (cardsPresent && walletsPresent) {
        return if (newWallet) {
            PaymentMethodFragment.PaymentAddAction.ADD_CARD
        } else {
            PaymentMethodFragment.PaymentAddAction.SHOW_OPTIONS
        }
    }

    // A new wallet with no cards on file yields an error rather than an add action.
    if (!cardsPresent && walletsPresent) {
        return if (newWallet) {
            PaymentMethodFragment.PaymentAddAction.SHOW_ERROR
        } else {
            PaymentMethodFragment.PaymentAddAction.ADD_WALLET
        }
    }

    if (cardsPresent && !walletsPresent) {
        return PaymentMethodFragment.PaymentAddAction.ADD_CARD
    }

    // neither cards nor wallets are present
    Logger2.log("Showing error for undefined state")
    return PaymentMethodFragment.PaymentAddAction.SHOW_ERROR
}
}
