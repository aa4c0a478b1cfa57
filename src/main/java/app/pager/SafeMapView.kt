package app.pager

import android.content.Context
import android.view.MotionEvent
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

class SafeMapView(context: Context, mpInitOptions: MapInitOptions) : MapView(context, mpInitOptions) {

    private var middleTouch = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // A gesture that starts in the middle section stays with the map;
                // near the edges the parent may still intercept it.
                middleTouch = (ev.x > width * 0.08) && (ev.x < width * 0.92)
            }
            MotionEvent.ACTION_MOVE -> {
                // Set on every move, so the down decision covers the whole gesture; with width
                // 1000, starts between x 80 and 920 block parent interception.
                parent.requestDisallowInterceptTouchEvent(middleTouch)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object
}
