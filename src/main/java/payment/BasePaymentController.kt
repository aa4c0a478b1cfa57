package payment

/**
 * The payment service session of the app. Signing out ends the payment account's session; it
 * keeps no state on the device, so it completes at once.
 */
class BasePaymentController private constructor() {

    private val account = Account()

    fun account(): Account = account

    class Account internal constructor() {
        fun signOut(callback: ResultCallback<Unit>) {
            callback.onComplete(Unit)
        }
    }

    companion object {
        private val INSTANCE = BasePaymentController()

        fun instance(): BasePaymentController = INSTANCE
    }
}
