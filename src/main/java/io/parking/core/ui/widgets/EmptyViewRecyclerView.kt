/*
 * RecyclerView that shows an attached empty view while its adapter has no items and hides it
 * otherwise. An observer on the current adapter re-checks after every kind of data change, and
 * setAdapter moves that observer from the old adapter to the new one. The empty view must be a
 * View. If it is a StatusViews, its state is switched to EMPTY only when it was showing
 * SUCCESS_LOAD.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Every callback runs the same empty check, whatever range changed.
     */
    private val emptyViewObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyView()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            super.onItemRangeChanged(positionStart, itemCount, payload)
            updateEmptyView()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            updateEmptyView()
        }
    }

    var emptyView: Any? = null
        set(emptyView) {
            field = emptyView
            // A StatusViews is not checked when it is assigned. It waits for the next adapter
            // change or setAdapter call.
            if (emptyView !is StatusViews)
                updateEmptyView()
        }

    /**
     * Renamed on the JVM because the emptyView property setter already has the signature
     * setEmptyView(Object).
     */
    @JvmName("assignEmptyView")
    fun setEmptyView(view: Any?) {
        emptyView = view
    }

    private fun updateEmptyView() {
        with(emptyView) {
            if (this != null)
                // With no adapter set, the else branch hides the empty view.
                if (adapter != null && adapter!!.itemCount == 0) {
                    if (this is StatusViews)
                        if (this.currentState == StatusViews.State.SUCCESS_LOAD)
                            setState(StatusViews.State.EMPTY)
                    (this as View).visibility = View.VISIBLE
                } else {
                    (this as View).visibility = View.GONE
                }
        }
    }

    /**
     * Acts only on a StatusViews empty view; any other view is left as it is.
     */
    fun showEmptyView() {
        (emptyView as? StatusViews)?.visibility = View.VISIBLE
    }

    override fun setAdapter(newAdapter: RecyclerView.Adapter<*>?) {
        val oldAdapter = adapter
        // Unregistering before the swap stops the old adapter from toggling this view's empty
        // state.
        oldAdapter?.unregisterAdapterDataObserver(emptyViewObserver)

        super.setAdapter(newAdapter)

        newAdapter?.registerAdapterDataObserver(emptyViewObserver)
    }
}
