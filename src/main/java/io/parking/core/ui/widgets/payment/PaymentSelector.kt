/*
 * Shows the chosen payment method, or an add-payment prompt when none is set. Assigning
 * paymentItem switches which child views are visible. CARD, GOOGLEPAY and PAYPAL use a single name
 * line, while wallet kinds show a name and amount block with a wallet icon. Every assignment ends
 * with the caret shown and a redraw. nameStyle is read once from XML attributes at construction
 * and is passed to getDescription for every item.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.payment.PaymentMethod
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R

class PaymentSelector : RelativeLayout {
    private var nameStyle: PaymentSelector.NameStyle = PaymentSelector.NameStyle.NORMAL
    var viewCache = mutableMapOf<Int, View?>()
    /**
     * Holds a View visibility constant, and the default 0 equals VISIBLE. Assigning paymentItem
     * later shows the caret again, whatever this holds.
     */
    var caretVisibility = 0
        set(value) {
            field = value
            (findCachedView(ViewIds.CARET) as ImageView).visibility = value
        }

    var paymentItem: PaymentMethod? = null
        set(value) {
            field = value
            if (value == null) {
                (findCachedView(ViewIds.ADD_PAYMENT) as TextView).visibility = VISIBLE
                (findCachedView(ViewIds.WALLET_ICON) as ImageView).visibility = GONE
            } else {
                (findCachedView(ViewIds.ADD_PAYMENT) as TextView).visibility = GONE
                (findCachedView(ViewIds.WALLET_ICON) as ImageView).visibility = VISIBLE
            }
            field?.let { item ->
                val paymentName = findCachedView(ViewIds.PAYMENT_NAME) as TextView
                // The icon goes in the start slot, before the name text.
                paymentName.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(context), null, null, null)
                paymentName.visibility = VISIBLE
                // Any other kind keeps the icon and visibility set above and leaves the texts
                // unchanged.
                when (item.type) {
                    PaymentMethod.PaymentKind.CARD, PaymentMethod.PaymentKind.GOOGLEPAY, PaymentMethod.PaymentKind.PAYPAL -> {
                        (findCachedView(ViewIds.WALLET_TEXT_LAYOUT) as RelativeLayout).visibility = GONE
                        (findCachedView(ViewIds.PAYMENT_NAME) as TextView).visibility = VISIBLE
                        (findCachedView(ViewIds.WALLET_ICON) as ImageView).visibility = GONE
                        (findCachedView(ViewIds.PAYMENT_NAME) as TextView).text =
                                item.getDescription(nameStyle, context)
                    }
                    PaymentMethod.PaymentKind.WALLET, PaymentMethod.PaymentKind.NEW_WALLET -> {
                        (findCachedView(ViewIds.PAYMENT_NAME) as TextView).visibility = GONE
                        (findCachedView(ViewIds.WALLET_TEXT_LAYOUT) as RelativeLayout).visibility = VISIBLE
                        (findCachedView(ViewIds.WALLET_ICON) as ImageView).visibility = VISIBLE
                        (findCachedView(ViewIds.WALLET_NAME) as TextView).text =
                                item.getDescription(nameStyle, context)
                        (findCachedView(ViewIds.WALLET_AMOUNT) as TextView).text = item.getLabel(context)
                    }
                    else -> {}
                }

            }
            (findCachedView(ViewIds.CARET) as ImageView).visibility = VISIBLE
            invalidate()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_payment_selector, this)
        val ts =
            context.theme.obtainStyledAttributes(attrs, R.styleable.PaymentSelector, 0, 0)
        try {
            if (ts.hasValue(0)) {
                val i = ts.getInt(0, 0)
                // The integer is an ordinal into NameStyle, so 0, 1 and 2 give SHORT, NORMAL and
                // LONG, and any other value throws ArrayIndexOutOfBoundsException. Without the
                // attribute, nameStyle stays NORMAL.
                nameStyle = NameStyle.values()[i]
            }
        } finally {
            ts.recycle()
        }
    }

    // Looks a view up once and keeps it for later calls; missing views are not cached.
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Declaration order matters, since the XML attribute value indexes values().
     */
    enum class NameStyle {
        SHORT, NORMAL, LONG
    }
}
