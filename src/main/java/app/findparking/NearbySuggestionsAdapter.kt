/*
 * Shows nearby suggestions in a RecyclerView list. Each row inflates one layout, shows a formatted
 * address or falls back to the suggestion's name, and passes taps to clickHandler. DiffUtil
 * matches items by id to decide identity and by full equality to decide whether a row must be
 * rebound.
 */
package app.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter
import com.passportparking.mobile.parkwhiteplains.R
import app.suggestions.NearbySuggestion

class NearbySuggestionsAdapter :
    BaseListAdapter<NearbySuggestion, NearbySuggestionsAdapter.SuggestionViewHolder>(diffCallback) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SuggestionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(
            R.layout.view_nearby_suggestions_list_item,
            parent,
            false
        )

        return SuggestionViewHolder(view)
    }

    /**
     * Uses the formatter's output when addressFormatter is present and format() returns non-null;
     * a null at either step falls back to name.
     */
    private fun getSuggestionName(suggestion: NearbySuggestion): String {
        return suggestion.addressFormatter?.format() ?: suggestion.name
    }

    private fun onSuggestionClicked(suggestion: NearbySuggestion, view: View) {
        clickHandler.onSuggestionSelected(suggestion)
    }

    override fun onBindViewHolder(
        holder: SuggestionViewHolder,
        position: Int
    ) {
        val suggestion = getItem(position)
        holder.view.findViewById<TextView>(
            R.id.textAddressName
        ).text = getSuggestionName(suggestion)

        // The listener is replaced on every bind so it captures the suggestion now at this
        // position, not one from an earlier use of the recycled holder.
        holder.itemView.setOnClickListener { view -> onSuggestionClicked(suggestion, view) }
    }

    class SuggestionViewHolder(val view: View) :
        RecyclerView.ViewHolder(view)

    companion object {
        private val diffCallback = object :
            DiffUtil.ItemCallback<NearbySuggestion>() {
            override fun areItemsTheSame(
                oldItem: NearbySuggestion,
                newItem: NearbySuggestion
            ): Boolean {
                // Matching by id lets DiffUtil treat an edited suggestion with the same id as a
                // change in place rather than a removal plus an insertion.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: NearbySuggestion,
                newItem: NearbySuggestion
            ): Boolean {
                // Relies on NearbySuggestion's equals, so any differing field makes the row
                // rebind.
                return oldItem == newItem
            }
        }
    }
}
