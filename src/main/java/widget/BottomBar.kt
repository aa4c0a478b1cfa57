package widget

import android.content.Context
import android.widget.LinearLayout

/**
 * Horizontal bar at the bottom of the pager screen.
 */
class BottomBar(context: Context) : LinearLayout(context) {
    init {
        orientation = HORIZONTAL
    }
}
