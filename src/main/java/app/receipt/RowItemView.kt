package app.receipt

import android.content.Context
import app.ui.detail.DetailRowView

/**
 * One receipt row: a label and its amount.
 */
class RowItemView(context: Context, layoutId: Int) : DetailRowView(context, layoutId) {
    fun bind(amount: String, label: String) = setDetails(label, amount)
}
