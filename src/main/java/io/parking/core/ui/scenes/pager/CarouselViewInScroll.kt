package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

// Keeps drags that start away from the left and right edges from being intercepted by the parent
class CarouselViewInScroll(context: Context, attrs: AttributeSet) : RecyclerView(
        context, attrs
) {
    /**
     * Middle 90% of the width: for width 1000, x must lie strictly between 50 and 950. Decided
     * once per gesture.
     */
    private var touchInBounds = false

     override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> touchInBounds = ev.x > width * .05 && ev.x < width * .95
            MotionEvent.ACTION_MOVE -> parent.requestDisallowInterceptTouchEvent(touchInBounds)
        }
        return super.dispatchTouchEvent(ev)
    }
}
