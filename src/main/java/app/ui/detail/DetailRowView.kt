/*
 * Inflates the given layout into itself and writes a title and a value into the TextViews with ids
 * ViewIds.title and ViewIds.value, caching each lookup so repeated setDetails calls skip
 * findViewById.
 */
package app.ui.detail

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.resources.ViewIds

open class DetailRowView(context: Context, layoutId: Int) : RelativeLayout(context) {
    private val viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, layoutId, this)
    }

    fun setDetails(
        title: String,
        value: String
    ) {
        (findCachedView(ViewIds.title) as TextView).text = title
        (findCachedView(ViewIds.value) as TextView).text = value
        invalidate()
    }

    private fun findCachedView(id: Int): View? {
        // Only views that are found get cached; a miss searches again on the next call.
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }
}
