/*
 * Starts or extends a parking session from the confirm-payment screen and turns the server's reply
 * into analytics, shared-state updates or an error. startParking picks one of three session
 * requests and observes it. On success the Visa branding view runs a callback that tracks the
 * session, remembers the used card, resets shared payment state and announces the new session id.
 * Client errors are mapped to messages by the error text, and an unrecognised one calls
 * checkForSession, which handles an active session found on the server the same way as a success.
 * submitPayment sends the extension request for an existing session.
 */
package app.payment.confirm

import analytics.trackError
import analytics.trackSession
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import app.checkout.ConfirmPaymentController
import app.payment.PaymentMethod
import app.resources.ViewIds
import app.sessions.ui.showVisaBranding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.passportparking.mobile.parkwhiteplains.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import app.logging.Logger
import app.error.ErrorMessages

fun ConfirmPaymentController.checkForSession() {
    val checkSessionLiveData = viewModel.loadActiveSessions()
    // Plain observe is used here, so the handler removes its own observer once a success with data
    // or an error arrives.
    checkSessionLiveData.observe(this) { res: Resource<Session> -> handleCheckSession(checkSessionLiveData, res) }
}

private fun ConfirmPaymentController.handleCheckSession(checkSessionLiveData: LiveData<Resource<Session>>, resource: Resource<Session>) {
    when (resource.status) {
        Status.SUCCESS -> {
            // A success that carries no session data is reported as a failed payment.
            val session: Session = resource.data ?: run {
                showErrorMessage(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
                return
            }
            analytics.trackSession(session)
            viewModel.setLastUsedCard(session.card?.id)
            paymentSharedViewModel.resetState()
            this.viewModel.notifySessionCreated(session.id)
            // Removing the observer ends handling for this request after the session has been
            // announced.
            checkSessionLiveData.removeObservers(this)
        }
        Status.ERROR -> {
            showErrorMessage(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
            checkSessionLiveData.removeObservers(this)
        }
        else -> {}
    }
}

fun ConfirmPaymentController.showQuoteExpiredError() {
    val title = resources?.getString(R.string.quote_expired)
    val message = resources?.getString(R.string.error_payment_quote_expired)

    if (title != null && message != null) {
        // The quick-park flow only registers the router listener; the other flow first resets the
        // shared confirm state and hands it the current quote.
        if (args.getBoolean("isQuickPark")) {
            showActionDialog(title, message) {
                this.registerRouterListener()
            }
        } else {
            showActionDialog(title, message) {
                this.confirmPaymentSharedViewModel.reset()
                this.confirmPaymentSharedViewModel.quote = viewModel.quote.value
                this.registerRouterListener()
            }
        }
    }
}

fun ConfirmPaymentController.showActionDialog(title: String, message: String, action: () -> Unit) {
    // The cast requires the host activity to be an AppCompatActivity; a null or different activity
    // makes it throw.
    val activity = activity as AppCompatActivity
    val builder = MaterialAlertDialogBuilder(activity)
    builder.setTitle(title)
    builder.setMessage(message)
    // The action runs only when OK is pressed.
    builder.setPositiveButton(R.string.ok) { _, _ -> action() }
    builder.create().show()
}

fun ConfirmPaymentController.startParking(paymentMethod: PaymentMethod?) {
    // Falls back to the validation code, then to a plain session, when no payment-based session is available
    val startSessionLiveData = paymentMethod?.let { viewModel.startSessionWithPayment(it) }
        ?: viewModel.getValidationCode()?.let { viewModel.startSessionWithValidation(it) }
        ?: viewModel.startSession()
    // The same handler serves whichever of the three requests was chosen.
    startSessionLiveData.observe(this) { res: Resource<Session>? -> handleStartParking(res) }
}

private fun ConfirmPaymentController.handleStartParking(res: Resource<Session>?) {
    if (res == null) return
    when (res.status) {
        Status.SUCCESS -> {
            val session: Session = res.data ?: return
            val view = view ?: return
            // Without the branding view nothing further happens, so none of the success steps in
            // the callback run.
            val sensoryBranding: SensoryBrandingView = view.findViewById(ViewIds.sensoryBranding) ?: return

            // Tracking, remembering the card and announcing the session are passed as the callback
            // of showVisaBranding rather than run directly.
            sensoryBranding.showVisaBranding(activity, session.card) {
                analytics.trackSession(session)
                viewModel.setLastUsedCard(session.card?.id)
                paymentSharedViewModel.resetState()
                val quote = viewModel.quote.value
                // Only wallet-only quotes also post the session id to
                // confirmPaymentSharedViewModel.
                if (quote != null && quote.isWalletOnly()) {
                    confirmPaymentSharedViewModel.postSessionId(session.id)
                }

                this.viewModel.notifySessionCreated(session.id)
            }
        }
        Status.ERROR -> {
            Logger.error("Create session confirm pay error: ${res.message}")
            analytics.trackError("create_session_confirm_pay_error", res)

            val code = res.error?.code
            when {
                // Example: code 402 with a message equal to CARD_DECLINED's errorType shows its
                // errorString. A 4xx with an unknown message checks for active sessions, and code
                // 500 or no code shows the use-quote error.
                code != null && code in 400..499 -> {
                    when (res.message) {
                        ConfirmPaymentController.PaymentErrorType.AUTO_RECHARGE.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.AUTO_RECHARGE.errorString)
                        ConfirmPaymentController.PaymentErrorType.CARD_DECLINED.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.CARD_DECLINED.errorString)
                        ConfirmPaymentController.PaymentErrorType.DUPLICATE_TRANSACTION.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.DUPLICATE_TRANSACTION.errorString)
                        ConfirmPaymentController.PaymentErrorType.INVALID_CARD_ADDRESS.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.INVALID_CARD_ADDRESS.errorString)
                        ConfirmPaymentController.PaymentErrorType.INVALID_EXPIRATION_DATE.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.INVALID_EXPIRATION_DATE.errorString)
                        ConfirmPaymentController.PaymentErrorType.INVALID_CARD_NUMBER.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.INVALID_CARD_NUMBER.errorString)
                        ConfirmPaymentController.PaymentErrorType.INVALID_CARD_TYPE.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.INVALID_CARD_TYPE.errorString)
                        ConfirmPaymentController.PaymentErrorType.REPARK_LOCKOUT.errorType -> showErrorMessage(ConfirmPaymentController.PaymentErrorType.REPARK_LOCKOUT.errorString)
                        ConfirmPaymentController.PaymentErrorType.QUOTE_EXPIRED.errorType -> showQuoteExpiredError()
                        else -> this.checkForSession()
                    }
                }
                else -> showUseQuoteError()

            }
        }
        else -> {}
    }
}

fun ConfirmPaymentController.submitPayment(
    sessionId: Long,
    quote: Quote,
    paymentType: PaymentMethod.PaymentKind?,
    option: String?
) {
    // Without a payment option there is nothing to charge against, so the method returns without a
    // request.
    val paymentOption: PaymentOption = quote.paymentOptions?.firstOrNull() ?: return

    // A positive total requires a chosen kind; the error is queued as a notification rather than
    // shown directly.
    if (paymentType == null && paymentOption.total > 0.0f) {
        this.enqueueNotifications(
            ErrorMessages.ShowErrorMessage.create(resources?.getString(R.string.error_payment_type_required) ?: "")
        )
        return
    }

    var type = paymentType

    // Example: total 0.0 with methods ["validation"] and no kind chosen sends CARD, so the
    // extension still goes through.
    if (paymentOption.total <= 0.0f && paymentOption.paymentMethods.contains("validation")) {
        type = PaymentMethod.PaymentKind.CARD
    }

    // When type is still null (zero total, no validation method, nothing chosen) no request is
    // made; results go to the shared sessionResourceObserver.
    type?.let { kind ->
        viewModel.extendSession(sessionId, kind, option)
            .observe(this, sessionResourceObserver)
    }
}
