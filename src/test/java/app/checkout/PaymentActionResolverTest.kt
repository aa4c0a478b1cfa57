/*
 * Checks PaymentActionResolver.resolveAction against six combinations of its three flags, taken in
 * the order given by the inline comment. Each case asserts which add-payment action comes back.
 */
package app.checkout

import app.checkout.PaymentMethodFragment.PaymentAddAction
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentActionResolverTest {
    @Test
    fun addActionFollowsStoredCardsAndWallets() {
        // (newWallet, walletsPresent, cardsPresent)
        assertEquals(PaymentAddAction.ADD_CARD, PaymentActionResolver.resolveAction(true, true, true))
        assertEquals(PaymentAddAction.SHOW_OPTIONS, PaymentActionResolver.resolveAction(false, true, true))
        // With cards absent, the first flag decides the result even when wallets are present: set
        // gives SHOW_ERROR (here), clear gives ADD_WALLET (next line).
        assertEquals(PaymentAddAction.SHOW_ERROR, PaymentActionResolver.resolveAction(true, true, false))
        assertEquals(PaymentAddAction.ADD_WALLET, PaymentActionResolver.resolveAction(false, true, false))
        assertEquals(PaymentAddAction.ADD_CARD, PaymentActionResolver.resolveAction(false, false, true))
        assertEquals(PaymentAddAction.SHOW_ERROR, PaymentActionResolver.resolveAction(false, false, false))
    }
}
