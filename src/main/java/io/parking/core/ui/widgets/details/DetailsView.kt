/*
 * Inflates the view_fees layout into itself and fills it from a list of DetailItem values.
 * setDetailItems walks the list in order: a TITLE item sets the title text, and every other type
 * builds a DetailRowView and appends it to the items container, so rows appear in list order.
 * TimeItem and FeeItem carry the values that TIME, FEE and TOTAL rows format through
 * CurrencyFormatter.
 */
package io.parking.core.ui.widgets.details

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import app.resources.ViewIds
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import app.ui.detail.DetailRowView

class DetailsView: LinearLayout {
    constructor(context: Context): super(context) { inflate(getContext(), R.layout.view_fees, this) }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        inflate(getContext(), R.layout.view_fees, this)
    }

    enum class ItemType {
        TITLE, TIME, FEE, STRING, TOTAL
    }

    /**
     * The type decides what data must be: TITLE a String, STRING a Pair of two Strings, TIME a
     * TimeItem, FEE a Pair of a label and a FeeItem, TOTAL a FeeItem; any other shape fails its
     * cast in setDetailItems.
     */
    data class DetailItem(private val type: ItemType, private val data: Any?) {
        fun getType(): ItemType {
            return type
        }

        fun getData(): Any? {
            return data
        }
    }

    /**
     * Rows are only ever added, never removed, so calling this twice shows both sets of rows; null
     * items and items with null data are skipped.
     */
    fun setDetailItems(items: List<DetailItem?>) {
        for (item in items) {
            if (item == null) {
                continue
            }
            val data = item.getData()
            if (data == null) {
                continue
            }
            when (item.getType()) {
                // A later TITLE item overwrites the text set by an earlier one.
                ItemType.TITLE -> findViewById<TextView>(ViewIds.titleView).text =
                        data as String
                ItemType.STRING -> {
                    val detailRowView = DetailRowView(getContext(), R.layout.view_receipt_item)
                    val string = data as Pair<*, *>
                    detailRowView.setDetails(string.first as String, string.second as String)
                    val container = findViewById<LinearLayout>(ViewIds.itemsContainer)
                    container.addView(detailRowView)
                }
                ItemType.TIME -> {
                    val detailRowView = DetailRowView(getContext(), R.layout.view_receipt_item)
                    val time = data as TimeItem
                    val datetime = time.getTime()
                    val title = time.getTitle()
                    // ZoneId.of throws for a string that is not a valid zone ID; otherwise the
                    // time is shown in that zone.
                    detailRowView.setDetails(title,
                            CurrencyFormatter.formatDateTime(datetime, getContext(), ZoneId.of(time.getTimezone())))
                    val container = findViewById<LinearLayout>(ViewIds.itemsContainer)
                    container.addView(detailRowView)
                }
                ItemType.FEE -> {
                    val detailRowView = DetailRowView(getContext(), R.layout.view_receipt_item)
                    val pair = data as Pair<*, *>
                    val fee = pair.second as FeeItem
                    val amount = fee.getAmount()
                    val currencyCode = fee.getCurrencyCode()
                    detailRowView.setDetails(pair.first as String, CurrencyFormatter.formatAmount(amount, currencyCode, getContext()))
                    // A negative amount, such as -2.5, turns both the amount text and the currency
                    // text green.
                    if (fee.getAmount() < 0.0f) {
                        detailRowView.findViewById<TextView>(ViewIds.feeAmountView).setTextColor(
                                ContextCompat.getColor(getContext(), R.color.green))
                        detailRowView.findViewById<TextView>(ViewIds.feeCurrencyView).setTextColor(
                                ContextCompat.getColor(getContext(), R.color.green))
                    }
                    val container = findViewById<LinearLayout>(ViewIds.itemsContainer)
                    container.addView(detailRowView)
                }
                ItemType.TOTAL -> {
                    // Totals use their own row layout, labelled by the fee_total string.
                    val detailRowView = DetailRowView(getContext(), R.layout.view_fee_total_item)
                    val fee = data as FeeItem
                    val formattedAmount = CurrencyFormatter.formatAmount(fee.getAmount(), fee.getCurrencyCode(), getContext())
                    resources?.run {
                        getString(R.string.fee_total)?.run {
                            detailRowView.setDetails(this, formattedAmount)
                        }
                    }
                    val container = findViewById<LinearLayout>(ViewIds.itemsContainer)
                    container.addView(detailRowView)
                }
            }
        }
    }

    /**
     * The time to show, plus the zone ID used to format it.
     */
    data class TimeItem(private val title: String, private val time: OffsetDateTime,
                                   private val timezone: String) {
        fun getTitle(): String {
            return title
        }

        fun getTime(): OffsetDateTime {
            return time
        }

        fun getTimezone(): String {
            return timezone
        }
    }

    /**
     * An amount as a Float, shown in green in FEE rows when negative, with the currency code
     * passed to the formatter.
     */
    data class FeeItem(private val amount: Float, private val currencyCode: String) {

        fun getAmount(): Float {
            return amount
        }

        fun getCurrencyCode(): String {
            return currencyCode
        }
    }
}
