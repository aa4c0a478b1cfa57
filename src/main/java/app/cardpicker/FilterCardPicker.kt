/*
 * Narrows the picker's items with a subclass-supplied filterItems before submitting them, then
 * reports the item at the first fully visible position after each refresh.
 */
package app.cardpicker

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter
import app.resources.ViewIds

abstract class FilterCardPicker<X,T : DiffAdapter<X, X>, L : CardPicker.Listener<in X>> (context: Context, attrs: AttributeSet) :
    CardPicker<X,T,L>(context,attrs), Filterable {
    var filterText: String? = null
    set(value) {
        field = value
        refresh()
    }
    var exactMatchOnly = false

    override fun filter(text: String,exactMatchOnly: Boolean) {
        // The flag is set before filterText, whose setter runs refresh, so the filter sees the new
        // flag.
        this.exactMatchOnly = exactMatchOnly
        this.filterText = text
    }

    abstract fun filterItems(unfiltered: List<X>?,filter: String?) : List<X>?

    override fun refresh() {
        var filteredItems: List<X>? = items
        // A null or empty filter submits the unfiltered list. If no item is fully visible, the
        // position is -1 and getOrNull yields null.
        if (filterText?.isEmpty() == false && items != null) {
            filteredItems = filterItems(items,filterText)
        }
        adapter?.submitList(filteredItems)
        val foc = (getCachedView(ViewIds.recyclerView) as RecyclerView).layoutManager as LinearLayoutManager
        notifyItemChanged( filteredItems?.getOrNull( foc.findFirstCompletelyVisibleItemPosition() ) )
    }
}
