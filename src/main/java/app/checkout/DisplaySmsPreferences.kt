/*
 * A ConfirmPaymentAction variant whose only payload is a session id.
 */
package app.checkout

data class DisplaySmsPreferences(val sessionId: Long) : ConfirmPaymentAction()
