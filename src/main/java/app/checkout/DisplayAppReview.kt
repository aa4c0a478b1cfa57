/*
 * A ConfirmPaymentAction variant whose only payload is a user id.
 */
package app.checkout

data class DisplayAppReview(val userId: Long) : ConfirmPaymentAction()
