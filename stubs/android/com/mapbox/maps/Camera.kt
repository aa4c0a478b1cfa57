// Stand-in for the Mapbox Maps SDK v10, not a renderer: only the members the app calls.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * Unlike the SDK's CameraOptions, which also carries padding and anchor, this one holds only
 * center, zoom, bearing and pitch.
 */
class CameraOptions private constructor(
    val center: Point?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).build()

data class ScreenCoordinate(val x: Double, val y: Double)

data class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)

data class Size(val width: Float, val height: Float)

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun latitudeSpan(): Double = northeast.latitude() - southwest.latitude()
    fun longitudeSpan(): Double = northeast.longitude() - southwest.longitude()
}
