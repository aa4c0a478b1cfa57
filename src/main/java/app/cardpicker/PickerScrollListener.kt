/*
 * Turns scroll events into the picker's reach-end, reach-start, moved and item-changed
 * notifications by comparing the visible range with the range saved on the previous scroll.
 */
package app.cardpicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter

class PickerScrollListener(
    val layoutManager : LinearLayoutManager,
    val picker : CardPicker<Any,DiffAdapter<Any,Any>,CardPicker.Listener<Any>>
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        val adapter = picker.adapter
        if (adapter != null) {
            // Only one of end, start or moved fires per scroll; for example, a previous range of 2
            // to 4 and a new one of 3 to 5 counts as moved and reports item 5.
            if (first == adapter.itemCount - 1) {
                picker.notifyReachedEnd()
            } else if (last == 0) {
                picker.notifyReachedStart()
            } else if (first != picker.lastVisible || last != picker.firstVisible) {
                picker.notifyMoved()
            }
            if (last != picker.firstVisible) {
                adapter.items?.getOrNull(last)?.run {
                    picker.notifyItemChanged(this)
                }
            }
        }
        // The new last position goes into firstVisible and the first into lastVisible, matching
        // the comparisons above.
        picker.firstVisible = last
        picker.lastVisible = first
    }
}
