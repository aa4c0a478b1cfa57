/*
 * Renders priced line items as table rows, one row per item. Each item's type string is matched to
 * a FeeType entry, which supplies the row's label, its sort rank and its row layout.
 * setFeesWithTotal and setFeesWithWalletTotal copy the caller's list and append a synthetic total
 * row. They then sort by rank, store the result and rebuild the rows through renderFees, which
 * formats amounts with the currency code saved just before. Child views are fetched through
 * findCachedView, which keeps each found view in viewCache.
 */
package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.format.formatCurrency
import app.format.formatTotalCurrency
import app.receipt.RowItemView
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.lineitem.LineItem
import java.util.Locale

class FeeView : TableLayout {
    private var currencyCode = "USD"
    private var items: List<LineItem>? = null
    var viewCache = mutableMapOf<Int, View?>()

    /**
     * Property initializers run before this body, so viewCache exists when the title setter
     * reaches for the title view. Index 0 is the first attribute of the FeeView styleable, and the
     * array is recycled even if reading it throws.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_fees, this)
        val ts = context.theme.obtainStyledAttributes(attrs, R.styleable.FeeView, 0, 0)
        try {
            title = ts.getString(0)
        } finally {
            ts.recycle()
        }
    }

    // The setter only updates the title view; the stored value is left untouched.
    var title: String? = null
        set(value) {
            (findCachedView(ViewIds.TITLE) as TextView).text = value
        }

    private fun resolveType(item: LineItem): FeeType {
        // The root locale keeps the upper-casing independent of the device language, so "tax"
        // always becomes "TAX". A type string with no matching entry makes valueOf throw
        // IllegalArgumentException.
        return FeeType.valueOf(item.type.uppercase(Locale.ROOT))
    }

    private fun setFees(value: List<LineItem>) {
        items = value
        renderFees()
    }

    fun setFeesWithTotal(currencyCode: String, value: List<LineItem>, total: Float?) {
        this.currencyCode = currencyCode
        value.toMutableList().apply {
            total?.let {
                add(LineItem(FeeType.TOTAL.toString(), it))
            }
            // The sort is stable, so entries with equal rank, such as VALIDATION and DISCOUNT,
            // keep their input order. For example, TAX and FEE with a total of 12.5 become FEE
            // (0), TAX (2), TOTAL (99). A null total adds no row.
            val sorted = sortedWith { item, other ->
                compareValues(resolveType(item).order, resolveType(other).order)
            }

            setFees(sorted)
        }
    }

    fun setFeesWithWalletTotal(currencyCode: String, value: List<LineItem>, walletTotal: Float) {
        this.currencyCode = currencyCode
        value.toMutableList().apply {
            add(LineItem(FeeType.WALLET_TOTAL.toString(), walletTotal))
            val sorted = sortedWith { item, other ->
                compareValues(resolveType(item).order, resolveType(other).order)
            }
            setFees(sorted)
        }
    }

    fun renderFees() {
        (findCachedView(ViewIds.TABLE_ROW) as LinearLayout).removeAllViews()
        items?.forEach { item ->
            val type = resolveType(item)
            val row = RowItemView(context, type.layoutRes)
            // Only TOTAL uses the total formatter; WALLET_TOTAL gets the total row layout but the
            // ordinary amount format.
            val amount = if (FeeType.TOTAL == type) {
                item.amount.formatTotalCurrency(currencyCode, context)
            } else {
                item.amount.formatCurrency(currencyCode, context)
            }
            row.bind(amount, context.getString(type.displayName))

            (findCachedView(ViewIds.TABLE_ROW) as LinearLayout).addView(row)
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
     * Entries that share a rank (FEE and WALLET_FUNDS at 0, for example) are ordered only by their
     * position in the input list.
     */
    enum class FeeType(val displayName: Int, val order: Int, val layoutRes: Int) {
        FEE(R.string.fee_parking, 0, R.layout.view_receipt_item),
        SURCHARGE(R.string.fee_surcharge, 1, R.layout.view_receipt_item),
        TAX(R.string.fee_tax, 2, R.layout.view_receipt_item),
        CONVENIENCE(R.string.fee_convenience, 3, R.layout.view_receipt_item),
        VALIDATION(R.string.fee_validation, 4, R.layout.view_receipt_item),
        DISCOUNT(R.string.fee_validation, 4, R.layout.view_receipt_item),
        ORIGINAL(R.string.fee_original, 5, R.layout.view_receipt_item),
        SMS(R.string.fee_sms, 6, R.layout.view_receipt_item),
        TOTAL(R.string.fee_total, 99, R.layout.view_fee_total_item),
        WALLET_FUNDS(R.string.wallet_funds_payment, 0, R.layout.view_receipt_item),
        WALLET_BALANCE(R.string.wallet_balance_payment, 1, R.layout.view_receipt_item),
        WALLET_TOTAL(R.string.wallet_total_payment, 99, R.layout.view_fee_total_item)
    }
}
