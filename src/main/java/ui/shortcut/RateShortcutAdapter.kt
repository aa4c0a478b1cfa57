/*
 * Shows rate shortcuts in a RecyclerView and highlights the one whose duration equals the selected
 * duration. setSelectedDuration triggers updateSelection, which finds the matching position and
 * notifies only the old and new rows. styleShortcutView then tints the matching label with
 * accentColor. Clicking a row pushes its shortcut to updateSubject.
 */
package ui.shortcut

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.rate.Rate

class RateShortcutAdapter(private val context: Context) : DiffAdapter<Rate.Shortcut, Rate.Shortcut>() {
    private var selectedDuration: Long? = null
    private var selectedIndex: Int? = 0

    override fun areItemsTheSame(oldItem: Rate.Shortcut, newItem: Rate.Shortcut): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Rate.Shortcut, newItem: Rate.Shortcut): Boolean {
        return oldItem.duration == newItem.duration
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
        return ShortcutViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_shortcut_item, parent, false)
        )
    }

    fun setSelectedDuration(selectedDuration: Long?) {
        if(this.selectedDuration != selectedDuration) {
            this.selectedDuration = selectedDuration
            updateSelection()
        }
    }

    /**
     * If the index is null, refresh runs first. The scan then keeps the last position whose
     * duration matches, so with several matches the later one wins, and with no match the index
     * stays null.
     */
    private fun updateSelection() {
        if(selectedIndex == null) {
            refresh()
        }
        val oldIndex = selectedIndex
        selectedIndex = null
        items?.forEachIndexed { index, item ->
            if(item.duration == selectedDuration) {
                selectedIndex = index
            }
        }
        // Only changed rows are rebound: moving from index 2 to 5 notifies rows 2 and 5, and an
        // unchanged index notifies nothing.
        if(oldIndex == selectedIndex) {
            //no need to update
        } else {
            if(oldIndex != null) {
                notifyItemChanged(oldIndex)
            }
            selectedIndex?.let {
                notifyItemChanged(it)
            }
        }
    }

    /**
     * Because the index is cleared first, updateSelection sees the old index as null and notifies
     * only the newly matching row, after refresh.
     */
    fun resetSelection() {
        selectedIndex = null
        updateSelection()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list or a position past its end binds nothing.
        items?.let  {
            val item = it.getOrNull(position)
            item?.let {
                if(holder is ShortcutViewHolder) {
                    holder.bind(item)
                }
            }
        }
    }

    inner class ShortcutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Rate.Shortcut) {
            // The listener is reset on every bind, so a recycled view reports the item it
            // currently shows.
            itemView.setOnClickListener {
                updateSubject.onNext(item)
            }
            itemView.findViewById<TextView>(ViewIds.shortcutLabel).text = item.label
            styleShortcutView(itemView, item)
        }

    }

    private fun styleShortcutView(v: View, item: Rate.Shortcut) {
        // Both branches set the tint and the text colour, so a recycled row that was highlighted
        // is reset when it is bound to an unselected item.
        if(item.duration == selectedDuration) {
            v.findViewById<TextView>(ViewIds.shortcutLabel).backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context, accentColor
                )
            )
            v.findViewById<TextView>(ViewIds.shortcutLabel)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            v.findViewById<TextView>(ViewIds.shortcutLabel).backgroundTintList = null
            v.findViewById<TextView>(ViewIds.shortcutLabel).setTextColor(ContextCompat.getColor(context, accentColor))
        }
    }
}
