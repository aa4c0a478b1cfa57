package app.decoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LastItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Only the item where parent.getChildAdapterPosition(view) equals state.itemCount - 1 gets right spacing; all others
        // keep zero offsets.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.right = spacing
        }
    }
}
