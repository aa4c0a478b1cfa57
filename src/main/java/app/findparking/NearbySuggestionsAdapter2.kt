/*
 * Shows a list of nearby suggestions under a single header row. Position 0 is always the header
 * view type (0), which shows the constructor's headerText; every later position is an item row
 * (type 1) showing a formatted address or name. Tapping an item row passes that record to the base
 * adapter's click listener. The list diff is computed with DIFF_CALLBACK, which matches rows by id
 * and compares contents with equals().
 */
package app.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter
import app.suggestions.NearbySuggestion
import com.passportparking.mobile.parkwhiteplains.R

class NearbySuggestionsAdapter2(private val headerText: String) : BaseListAdapter<NearbySuggestion, RecyclerView.ViewHolder>(
    DIFF_CALLBACK, 1) {

    /**
     * Prefers the address formatter's output; falls back to the record's name when the formatter
     * is null or format() returns null, so the result can still be null.
     */
    private fun formatName(record: NearbySuggestion): String? {
        return record.addressFormatter?.format() ?: record.name
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The holder type was fixed in onCreateViewHolder by getItemViewType, so the header branch
        // never reads a list item.
        when (holder) {
            is ItemViewHolder -> {
                val record = getItem(position)
                holder.rootView.findViewById<TextView>(R.id.textAddressName).text = formatName(record)

                // The listener captures this bind's record, so a recycled view always reports the
                // item it was last bound to.
                holder.itemView.setOnClickListener {
                    getClickListener().onItemClick(record)
                }
            }

            is HeaderViewHolder -> {
                holder.rootView.findViewById<TextView>(R.id.nearbySuggestionsLabel).text = headerText
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.view_nearby_suggestions_list_header, parent, false)
                HeaderViewHolder(view)
            }
            1 -> {
                val view = inflater.inflate(R.layout.view_nearby_suggestions_list_item, parent, false)
                ItemViewHolder(view)
            }
            else -> {
                // Only types 0 and 1 come from getItemViewType, so any other value means the two
                // methods have gone out of step.
                throw IndexOutOfBoundsException("Invalid View Type: $viewType")
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
    class HeaderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)


    companion object {

        /**
         * Diff callback used by the adapter to compute list differences.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<NearbySuggestion>() {
            /**
             * Two items represent the same suggestion when their IDs are equal.
             */
            override fun areItemsTheSame(old: NearbySuggestion,
                                         new: NearbySuggestion): Boolean {
                return old.id == new.id
            }

            /**
             * Contents are compared with equals().
             */
            override fun areContentsTheSame(old: NearbySuggestion,
                                            new: NearbySuggestion): Boolean {
                return  old == new
            }
        }
    }
}
