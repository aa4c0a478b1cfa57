// Stand-in for the Mapbox Maps SDK v10 map view, not a renderer: it draws nothing, turns taps and
// drags (through mapbox-android-gestures) into the map's click and move listeners, and holds the
// plugins the app configures.
package com.mapbox.maps

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.StandardGestureDetector
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin

open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {

    private val mapboxMap = MapboxMap({ Size(width.toFloat(), height.toFloat()) }, mapInitOptions.cameraOptions)
    internal val gesturesPlugin = GesturesPlugin()
    internal val compassPlugin = CompassPlugin()
    internal val locationPlugin = LocationComponentPlugin()
    private val gesturesManager = AndroidGesturesManager(context)

    init {
        mapInitOptions.styleUri?.let { mapboxMap.loadStyleUri(it) }
        gesturesManager.setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                mapboxMap.dispatchClick(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
                return true
            }
        })
        gesturesManager.setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
            override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
                if (!gesturesPlugin.scrollEnabled) return false
                mapboxMap.moveListeners.toList().forEach { it.onMoveBegin(detector) }
                return true
            }

            override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
                // A listener returning true consumes the move, and the camera stays.
                if (mapboxMap.moveListeners.toList().none { it.onMove(detector) }) {
                    mapboxMap.panBy(distanceX.toDouble(), distanceY.toDouble())
                }
                return true
            }

            override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
                mapboxMap.moveListeners.toList().forEach { it.onMoveEnd(detector) }
                mapboxMap.notifyIdle()
            }
        })
    }

    fun getMapboxMap(): MapboxMap = mapboxMap

    // Like a real map view, it takes the space it is offered.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gesturesManager.onTouchEvent(event)
        return true
    }
}
