package app.payment2

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * List adapter whose rows report taps on one click stream. With [headerCount] header rows, items
 * start at that position.
 */
abstract class BaseListAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val headerCount: Int = 0
) : ListAdapter<T, VH>(diffCallback) {

    private val clicks: PublishSubject<T> = PublishSubject.create()

    /**
     * Hands a tapped item to the click stream.
     */
    inner class ClickHandler {
        fun onAction(item: T) = clicks.onNext(item)

        fun onItemClick(item: T) = clicks.onNext(item)

        fun onSuggestionSelected(item: T) = clicks.onNext(item)
    }

    val clickHandler = ClickHandler()

    val listener: PublishSubject<T>
        get() = clicks

    val zoneSelections: Observable<T>
        get() = clicks

    val itemClicks: Observable<T>
        get() = clicks

    fun itemClicks(): Observable<T> = clicks

    fun itemClickSubject(): PublishSubject<T> = clicks

    fun clickEvents(): PublishSubject<T> = clicks

    @JvmName("itemListener")
    fun getListener(): ClickHandler = clickHandler

    fun getClickListener(): ClickHandler = clickHandler

    fun submit(items: List<T>?) = submitList(items)

    fun setItems(items: List<T>?) = submitList(items)

    override fun submitList(list: List<T>?) {
        if (headerCount == 0) {
            super.submitList(list)
        } else {
            // Item positions are shifted by the headers, so the rows are redrawn once the list is in.
            super.submitList(list) { notifyDataSetChanged() }
        }
    }

    override fun getItem(position: Int): T = super.getItem(position - headerCount)

    override fun getItemCount(): Int = super.getItemCount() + headerCount
}
