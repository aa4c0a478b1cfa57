/*
 * A ConfirmPaymentAction variant with no payload; the defaulted Unit parameter lets it be a data
 * class.
 */
package app.checkout

data class DisplayNothing(val unit: Unit = Unit) : ConfirmPaymentAction()
