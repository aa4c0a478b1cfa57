/*
 * Hosts a title TextSwitcher and a horizontal RecyclerView, and feeds a list of items to a
 * DiffAdapter. Assigning items, directly or through updateItems, calls refresh, which submits the
 * list; subclasses override refresh to change what gets submitted. A PickerScrollListener reads
 * the adapter and the firstVisible and lastVisible fields, then calls the notify methods, which
 * forward to the listener. Items emitted by the adapter's updates stream reach onItemSelected.
 */
package app.cardpicker

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DiffAdapter
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Picks a card from a list of cards
 *
 */

abstract class CardPicker<X,T : DiffAdapter<X, X>, L : CardPicker.Listener<in X>> (context: Context, attrs: AttributeSet)
    : RelativeLayout(context,attrs) {

    interface Listener<X> {
        fun onReachedEnd() {}
        fun onItemChanged(item: X?) {}
        fun onReachedStart() {}
        fun onItemMoved()
        fun onItemSelected(item : X)
    }

    open var listener : L? = null

    private fun dispatchSelection(item : X) {
        listener?.onItemSelected(item)
    }
    private val viewFactory = ViewSwitcher.ViewFactory {
        createSwitcherView(this)
    }

    var title : String? = null
        set(value) {
            // Only a changed value reaches the switcher, so setting the same title again doesn't
            // replay the in and out animations.
            if (value != field) {
                field = value
                (getCachedView(ViewIds.titleSwitcher) as TextSwitcher?)?.setText(value)
            }
        }
    var adapter : T? = null
    @SuppressLint("CheckResult")
    set(value) {
        field = value
        // Each assignment subscribes to the new adapter's updates stream, and every item it emits
        // is reported as a selection.
        value?.updates?.subscribe {
            dispatchSelection(it)
        }
    }
    var items : List<X> = mutableListOf()
    set(value) {
        field = value
        refresh()
    }

    val viewCache = mutableMapOf<Int,View?>()

    init {
        inflate(context, R.layout.view_card_picker,this)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false)
        (getCachedView(ViewIds.recyclerView) as RecyclerView).layoutManager = layoutManager
        (getCachedView(ViewIds.recyclerView) as RecyclerView).addOnScrollListener(PickerScrollListener(layoutManager,this as CardPicker<Any,DiffAdapter<Any,Any>,Listener<Any>>))

        // Attribute indices 0, 1 and 2 hold the title and the in and out animation resources.
        // Missing animations fall back to the platform fades, and recycle runs in finally even if
        // a lookup throws.
        context.theme.obtainStyledAttributes(attrs,R.styleable.CardPicker,0,0).run { try {
            (getCachedView(ViewIds.titleSwitcher) as TextSwitcher).setFactory( viewFactory )
            // The factory is set first because the switcher needs its views to exist before
            // setText can show the title.
            title = getString(0)
            val inId = getResourceId(1, android.R.anim.fade_in)
            val outId = getResourceId(2, android.R.anim.fade_out)
            val animIn = AnimationUtils.loadAnimation(context, inId)
            val animOut = AnimationUtils.loadAnimation(context, outId)
            (getCachedView(ViewIds.titleSwitcher) as TextSwitcher).run {
                inAnimation = animIn
                outAnimation = animOut
            }
        } finally { recycle() } }
    }

    // No-op by default; subclasses may override
    open fun setDuration(long: Long) {
    }
    private fun createSwitcherView(picker: CardPicker<*,*,*>) : View {
        val label = TextView(picker.context)
        val metrics = label.resources.displayMetrics
        // getDimension returns pixels and textSize takes scaled units, so the value is divided by
        // density; for example, 28 px at density 2 gives 14.
        label.textSize = label.resources.getDimension(R.dimen.small_text) / metrics.density
        return label
    }

    /**
     * PickerScrollListener writes these after each scroll: firstVisible holds the last visible
     * position and lastVisible the first.
     */
    var firstVisible = -1
    var lastVisible = -1

    open fun notifyMoved() {
        listener?.onItemMoved()
    }
    open fun notifyReachedEnd() {
        listener?.onReachedEnd()
    }
    open fun notifyReachedStart() {
        listener?.onReachedStart()
    }
    open fun notifyItemChanged(item : X?) {
        listener?.onItemChanged(item)
    }
    fun clickItem( index: Int ) {
        (getCachedView(ViewIds.recyclerView) as RecyclerView).findViewHolderForAdapterPosition(index)?.
            run { itemView?.performClick() }
    }

    fun updateItems(newItems: List<X>,commercialAccent:Boolean) {
        // The accent is set before items because assigning items triggers refresh.
        adapter?.commercialAccent = commercialAccent
        items = newItems
    }
    open fun refresh() {
        adapter?.submitList(items)
    }

    /**
     * Only views that are found get cached, so an id with no view is looked up again on every
     * call.
     */
    open fun getCachedView(id: Int) : View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

}
