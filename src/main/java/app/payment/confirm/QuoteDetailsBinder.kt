/*
 * Fills the quote section of the confirm screen from the controller's arguments and the quote:
 * zone and space labels, end time, the new-wallet button and the convenience-fee note.
 * bindQuoteDetails fills the time view. For wallet-only quotes it calls scheduleScrollToTimeView,
 * which waits for the first layout pass; other quotes lose the toggle icon. All functions read
 * shared state from the controller and reach views only through ViewIds lookups.
 */
package app.payment.confirm

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import app.checkout.ConfirmPaymentController
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.widgets.time.TimeView
import java.util.Timer
import java.util.TimerTask
import util.formatNote

object QuoteDetailsBinder {

// Once the layout is ready, toggles the time view after a short delay if the content can scroll.
internal fun scheduleScrollToTimeView(w: ConfirmPaymentController, view: View) {
    val timeView = view.findViewById<TimeView>(ViewIds.timeView)

    // The flag on the time view makes this a one-time setup: the listener sets it on the first
    // layout, so later calls skip registration.
    if (!timeView.allViewIsInitialized) {
        val scrollView = view.findViewById<NestedScrollView>(ViewIds.scrollView)
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // A new Timer thread fires after 500 ms, so the toggle must be posted back with
                // runOnUiThread; if the activity is gone by then, nothing runs.
                Timer().schedule(
                    object : TimerTask() {
                        override fun run() {
                            w.activity?.runOnUiThread {
                                when {
                                    scrollView.canScrollVertically(1) -> timeView.animateToggle()
                                    scrollView.canScrollVertically(-1) -> timeView.animateToggle()
                                }
                            }
                        }
                    },
                    500
                )
                timeView.allViewIsInitialized = true
                // The listener removes itself after the first layout, so the delayed toggle is
                // scheduled only once.
                scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        scrollView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }
}

internal fun bindNewWalletButton(w: ConfirmPaymentController, quote: Quote, view: View) {
    // Only an exact "offer" entry enables the button; a null list compares as null rather than
    // true, which hides the button.
    if (quote.acceptedPaymentMethods?.contains("offer") == true) {
        view.findViewById<View>(ViewIds.newWallet).setOnClickListener { onNewWalletClicked(w, it) }
    } else {
        view.findViewById<View>(ViewIds.newWallet).visibility = View.GONE
    }
}

private fun onNewWalletClicked(w: ConfirmPaymentController, view: View) {
    // With no quoteId, the click does nothing.
    w.viewModel.quoteId?.let {
        w.mainNavigationEventHandler.openWalletReload(w.router, it.toLong(), w)
    }
}

internal fun bindQuoteDetails(w: ConfirmPaymentController, quote: Quote, view: View) {
    view.findViewById<TimeView>(ViewIds.timeView).run {
        zoneNameLabel = resources.getString(R.string.zone_label, w.args.getString("locationType"), resources.getString(R.string.name))
        // The assignment inside let yields Unit, not null, so the throw fires only when the
        // argument is missing; zoneName, zoneNumber and spaceOrLPN are all required.
        w.args.getString("zoneName")?.let { zoneName = it } ?: throw IllegalArgumentException("Zone name should not be null")
        zoneNumberLabel = resources.getString(R.string.zone_label, w.args.getString("locationType"), resources.getString(R.string.number))
        w.args.getString("zoneNumber")?.let { zoneNumber = it } ?: throw IllegalArgumentException("Zone number should not be null")
        // The label depends on whether the quote has a spaceId, while the value shown always comes
        // from the spaceOrLPN argument.
        spaceOrLPNlabel = if (quote.spaceId != null) resources.getString(R.string.space) else resources.getString(R.string.vehicle)
        w.args.getString("spaceOrLPN")?.let { spaceOrLPN = it } ?: throw IllegalArgumentException("Space or LPN should not be null")
        timezone = quote.timezone
        endTime = quote.endTime
        // This reads the view model's current quote rather than the quote parameter to decide
        // whether the time view may toggle.
        if (w.viewModel.quote.value?.isWalletOnly == true) {
            scheduleScrollToTimeView(w, view)
        } else {
            findViewById<AppCompatImageView>(ViewIds.timeViewIconToggle).visibility = View.GONE
            canToggle = false
        }
    }
}

internal fun bindConvenienceFee(w: ConfirmPaymentController, view: View) {
    view.findViewById<View>(ViewIds.convenienceFee).visibility = if (w.operatorEnabled) View.VISIBLE else View.GONE
    // The note text is set even when the fee view is hidden.
    view.findViewById<View>(ViewIds.convenienceFee).findViewById<TextView>(ViewIds.noteText).text =
        formatNote(
            view.resources.getString(R.string.note),
            view.resources.getString(R.string.wallet_convenience_fee_note)
        )
}
}
