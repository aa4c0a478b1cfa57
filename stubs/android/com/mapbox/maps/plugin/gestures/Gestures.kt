// Stand-in for the Mapbox Maps SDK v10 gestures plugin, not a renderer: only the members the app calls.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    /** True consumes the click, so listeners added before this one are not asked. */
    fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    /** True consumes the move, so the camera does not pan. */
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

class GesturesPlugin {
    var pitchEnabled = true
    var scrollEnabled = true
}

val MapView.gestures: GesturesPlugin get() = gesturesPlugin

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
}

fun MapboxMap.removeOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.remove(listener)
}

fun MapboxMap.addOnMoveListener(listener: OnMoveListener) {
    moveListeners.add(listener)
}

fun MapboxMap.removeOnMoveListener(listener: OnMoveListener) {
    moveListeners.remove(listener)
}
