/*
 * Keeps a RecyclerView adapter's list and applies each change in the order it arrives. submitList
 * and refresh add to a queue whose head is the update in progress, and only a call that finds the
 * queue empty starts processing. An update carrying items is diffed against the current list on a
 * background AsyncTask. On completion the new list is swapped in and the changes are dispatched,
 * which removes the head and starts the next queued update. Subclasses supply identity and content
 * comparisons and may change the row count through sizeOf; events they push into updateSubject
 * reach observers through updates.
 */
package app.adapter

import android.annotation.SuppressLint
import android.os.AsyncTask

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.passportparking.mobile.parkwhiteplains.R

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Queue

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 *  Adapter class that wraps the RecyclerView Adapter and DiffUtil so that list updates arriving from async events
 *  are queued and applied one at a time, with the diff computed off the main thread. Note that the DiffAdapter
 *  maintains the data directly and data should not be held or set anywhere else.
 **/
abstract class DiffAdapter<T, E> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * REFRESH only redraws the current list; DATA replaces it.
     */
    private enum class UpdateType {
        DATA, REFRESH
    }

    private inner class PendingUpdate(val items: List<T>?, val type: UpdateType)

    protected val updateSubject: PublishSubject<E> = PublishSubject.create()
    /**
     * The head stays queued while it is processed, so a size above one means work is already
     * running. For example, while B is still diffing, submitList(A) leaves [B, A], and A starts
     * once B finishes.
     */
    private val pendingUpdates: Queue<PendingUpdate> = ArrayDeque()

    /**
     * Runs when the head update is done: it removes the head and starts the next one, so each
     * update chains to the one after it.
     */
    private fun dequeueUpdate() {
        pendingUpdates.remove()
        if (pendingUpdates.size > 0) {
            processUpdate(pendingUpdates.peek())
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun processUpdate(update: PendingUpdate) {
        when (update.type) {
            UpdateType.REFRESH -> {
                notifyDataSetChanged()
                dequeueUpdate()
            }
            (UpdateType.DATA) -> {
                val newItems = update.items
                // There is nothing to change when both lists are null, but the head must still be
                // removed or the queue would stall.
                if (items == null && newItems == null) {
                    dequeueUpdate()
                    return
                }
                // A null or empty new list is applied at once without diffing, since every old row
                // simply goes away.
                if (newItems == null || newItems.isEmpty()) {
                    items = newItems
                    notifyDataSetChanged()
                    dequeueUpdate()
                    return
                }
                object : AsyncTask<Void, Void, DiffUtil.DiffResult>() {
                    override fun doInBackground(vararg voids: Void): DiffUtil.DiffResult {
                        // items still holds the old list here because it is replaced only in
                        // onPostExecute.
                        return DiffUtil.calculateDiff(DiffCallback(newItems, items))
                    }

                    override fun onPostExecute(diffResult: DiffUtil.DiffResult) {
                        // items is swapped before dispatching, so the adapter reports the new
                        // counts while insertions and removals are applied.
                        items = newItems
                        diffResult.dispatchUpdatesTo(this@DiffAdapter)
                        dequeueUpdate()
                    }
                }.execute()
            }
        }
    }

    fun refresh() {
        val update = PendingUpdate(null, UpdateType.REFRESH)
        pendingUpdates.add(update)
        if (pendingUpdates.size > 1) return
        else processUpdate(update)
    }

    protected val accentColor: Int
        get() = if(commercialAccent) R.color.commercialAccent else R.color.accent

    var commercialAccent = false

    var items: List<T>? = null
        private set

    fun submitList(items: List<T>?) {
        // Null becomes an empty list, so clearing the list takes the immediate path without a
        // diff.
        val newItems = items ?: ArrayList()
        val update = PendingUpdate(newItems, UpdateType.DATA)
        pendingUpdates.add(update)
        if (pendingUpdates.size > 1) return else processUpdate(update)
    }

    protected abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean
    protected abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    override fun getItemCount(): Int {
        return sizeOf(items)
    }

    /**
     * Subclasses may override this to report extra rows; the diff callback uses it for the new
     * list's size.
     */
    open fun sizeOf(items: List<T>?): Int {
        return items?.size ?: 0
    }

    private inner class DiffCallback(
            private val newList: List<T>,
            private val oldList: List<T>?) : DiffUtil.Callback() {

        override fun getNewListSize(): Int {
            return sizeOf(newList)
        }

        override fun getOldListSize(): Int {
            // Uses the adapter's current count, which still reflects the old list while the diff
            // runs.
            return getItemCount()
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Positions outside a list, such as extra rows added through sizeOf, give null and
            // compare as different; with no old list, nothing matches.
            if (oldList == null) return false
            val old = oldList.getOrNull(oldItemPosition)
            val new = newList.getOrNull(newItemPosition)
            return old != null && new != null && this@DiffAdapter.areItemsTheSame(old, new)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldList == null) return false
            val old = oldList.getOrNull(oldItemPosition)
            val new = newList.getOrNull(newItemPosition)
            return old != null && new != null && this@DiffAdapter.areContentsTheSame(old, new)
        }
    }

    /**
     * Exposes updateSubject as a read-only Observable, so only subclasses can emit.
     */
    val updates: Observable<E>
        get() = updateSubject
}
