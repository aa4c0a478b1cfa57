package app.cardpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.parkwhiteplains.R

class BackgroundDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private var background : Drawable? = ContextCompat.getDrawable(context, R.drawable.card_picker_background)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // No offsets are added; this decoration only paints behind the items.
        outRect.set(0, 0, 0, 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Spans the drawable over the whole scroll range, between the vertical paddings
        if ( parent.layoutManager != null && background != null ) {
            val top = parent.paddingTop
            val bottom = parent.height - parent.paddingBottom
            // The bounds move with the scroll offset, e.g. offset 100, width 400 and range 1000
            // give left -100 and right 900.
            val left = -parent.computeHorizontalScrollOffset()
            val right = left + Math.max(parent.width,parent.computeHorizontalScrollRange())
            background?.setBounds(left, top, right, bottom)
            background?.draw(canvas)
        }
    }


}
