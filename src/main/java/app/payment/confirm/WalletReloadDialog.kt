/*
 * Shows a dialog saying a wallet reload with the given fee is needed, and runs the confirm
 * callback only if the user accepts. Each step logs an analytics event whose name depends on
 * isExtendingSession: one on showing, one on confirm and one on cancel. Nothing is shown when the
 * controller has no activity.
 */
package app.payment.confirm

import android.view.ViewGroup
import android.widget.TextView
import com.passportparking.mobile.parkwhiteplains.R
import dialogs.AlertDialogBuilder
import app.checkout.ConfirmPaymentController

object WalletReloadDialog {

internal fun showWalletReloadDialog(w: ConfirmPaymentController, reloadFee: String, confirm: () -> Unit) {
    w.activity?.let { activity ->
        val b = AlertDialogBuilder(activity)
        val alertView =
            activity.layoutInflater.inflate(
                R.layout.view_wallet_reload_alert,
                w.view as ViewGroup,
                false
            )

        val event = if (w.isExtendingSession) "extend_session_wallet_reload_alert" else "create_session_wallet_reload_alert"
        w.analytics.trackEvent(event)

        val reloadMessage = alertView.findViewById<TextView>(R.id.walletReloadMessage)

        val confirmEvent = if (w.isExtendingSession) "extend_session_wallet_reload_confirm" else "create_session_wallet_reload_confirm"
        val cancelEvent = if (w.isExtendingSession) "extend_session_wallet_reload_cancel" else "create_session_wallet_reload_cancel"

        // The positive label switches between the extend and confirm-payment strings; with no
        // resources it is null.
        b.setPositiveButton(
            if (w.isExtendingSession) w.resources?.getString(R.string.extend) else w.resources?.getString(R.string.confirm_payment)
        ) { di, _ ->
            w.analytics.trackEvent(confirmEvent)
            // The callback runs before the dialog is dismissed.
            confirm.invoke()
            di.dismiss()
        }
        b.setNegativeButton(R.string.cancel) { di, _ ->
            w.analytics.trackEvent(cancelEvent)
            di.dismiss()
        }
        reloadMessage.text = w.resources?.getString(R.string.wallet_reload_message, reloadFee)

        b.setView(alertView)
        b.create().show()
    }
}
}
