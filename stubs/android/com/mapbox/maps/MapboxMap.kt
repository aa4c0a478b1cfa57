// Stand-in for the Mapbox Maps SDK v10, not a renderer: it keeps the camera and the style in
// memory, projects coordinates with Web Mercator (512 px tiles) over the view's size, and answers
// rendered-feature queries from the features the app added to the style's GeoJSON sources.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

class MapIdleEventData(val begin: Long, val end: Long?)

fun interface OnMapIdleListener {
    fun onMapIdle(eventData: MapIdleEventData)
}

class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?)

/** A point (features within [RenderedQueryGeometry.HIT_RADIUS] px) or a box on the screen. */
class RenderedQueryGeometry private constructor(val point: ScreenCoordinate?, val box: ScreenBox?) {
    constructor(point: ScreenCoordinate) : this(point, null)
    constructor(box: ScreenBox) : this(null, box)

    internal fun contains(pixel: ScreenCoordinate): Boolean = if (point != null) {
        val dx = pixel.x - point.x
        val dy = pixel.y - point.y
        dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS
    } else {
        pixel.x in box!!.min.x..box.max.x && pixel.y in box.min.y..box.max.y
    }

    companion object {
        const val HIT_RADIUS = 24.0
    }
}

class RenderedQueryOptions(val layerIds: List<String>?, val filter: Expression?)

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}

class MapboxMap internal constructor(private val size: () -> Size, initialCamera: CameraOptions?) {

    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set
    private var style: Style? = null
    private val pendingStyleCallbacks = mutableListOf<Style.OnStyleLoaded>()
    private val idleListeners = mutableListOf<OnMapIdleListener>()
    internal val clickListeners = mutableListOf<OnMapClickListener>()
    internal val moveListeners = mutableListOf<OnMoveListener>()

    init {
        initialCamera?.let { applyCamera(it) }
    }

    fun getSize(): Size = size()

    fun getStyle(): Style? = style

    /** Runs at once when a style is loaded, otherwise when the next one is. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: pendingStyleCallbacks.add(onStyleLoaded)
    }

    /** Replaces the style, and with it every source, layer and image the previous one held. */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val loaded = Style(styleUri)
        style = loaded
        onStyleLoaded?.onStyleLoaded(loaded)
        val waiting = pendingStyleCallbacks.toList()
        pendingStyleCallbacks.clear()
        waiting.forEach { it.onStyleLoaded(loaded) }
        notifyIdle()
    }

    fun setCamera(cameraOptions: CameraOptions) {
        applyCamera(cameraOptions)
        notifyIdle()
    }

    fun addOnMapIdleListener(listener: OnMapIdleListener) {
        idleListeners.add(listener)
    }

    fun removeOnMapIdleListener(listener: OnMapIdleListener) {
        idleListeners.remove(listener)
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val (x, y) = project(coordinate)
        val (cx, cy) = project(cameraState.center)
        val angle = -Math.toRadians(cameraState.bearing)
        val dx = x - cx
        val dy = y - cy
        val size = size()
        return ScreenCoordinate(
            size.width / 2.0 + dx * cos(angle) - dy * sin(angle),
            size.height / 2.0 + dx * sin(angle) + dy * cos(angle)
        )
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val size = size()
        val angle = Math.toRadians(cameraState.bearing)
        val sx = pixel.x - size.width / 2.0
        val sy = pixel.y - size.height / 2.0
        val (cx, cy) = project(cameraState.center)
        return unproject(cx + sx * cos(angle) - sy * sin(angle), cy + sx * sin(angle) + sy * cos(angle))
    }

    /** The bounds of the viewport for that camera (fields it leaves out keep the current ones). */
    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val current = cameraState
        applyCamera(camera)
        val size = size()
        val corners = listOf(
            ScreenCoordinate(0.0, 0.0), ScreenCoordinate(size.width.toDouble(), 0.0),
            ScreenCoordinate(0.0, size.height.toDouble()), ScreenCoordinate(size.width.toDouble(), size.height.toDouble())
        ).map { coordinateForPixel(it) }
        cameraState = current
        return CoordinateBounds(
            Point.fromLngLat(corners.minOf { it.longitude() }, corners.minOf { it.latitude() }),
            Point.fromLngLat(corners.maxOf { it.longitude() }, corners.maxOf { it.latitude() })
        )
    }

    /**
     * Features of the style's layers (top-most first) whose point lies in the geometry and which
     * pass the layer's filter and the options' filter. The callback runs before this returns.
     */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: QueryFeaturesCallback
    ) {
        val found = mutableListOf<QueriedFeature>()
        val style = style
        if (style != null) {
            for (layer in style.layers.asReversed()) {
                if (options.layerIds != null && layer.layerId !in options.layerIds) continue
                val source = style.sources[layer.sourceId] as? GeoJsonSource ?: continue
                for (feature in source.features) {
                    val point = feature.geometry() as? Point ?: continue
                    val filters = listOfNotNull(layer.filter, options.filter)
                    if (filters.any { it.evaluate(feature.properties()) != true }) continue
                    if (geometry.contains(pixelForCoordinate(point))) {
                        found.add(QueriedFeature(feature, layer.sourceId, null))
                    }
                }
            }
        }
        callback.run(Expected(null, found))
    }

    /** A tap on the view: listeners are asked newest first until one consumes it. */
    internal fun dispatchClick(pixel: ScreenCoordinate) {
        val point = coordinateForPixel(pixel)
        clickListeners.toList().asReversed().any { it.onMapClick(point) }
    }

    /** Moves the camera so the content under the finger follows it by (dx, dy) pixels. */
    internal fun panBy(dx: Double, dy: Double) {
        val size = size()
        val center = coordinateForPixel(ScreenCoordinate(size.width / 2.0 + dx, size.height / 2.0 + dy))
        applyCamera(CameraOptions.Builder().center(center).build())
    }

    internal fun notifyIdle() {
        val now = System.currentTimeMillis()
        idleListeners.toList().forEach { it.onMapIdle(MapIdleEventData(now, now)) }
    }

    private fun applyCamera(options: CameraOptions) {
        cameraState = CameraState(
            options.center ?: cameraState.center,
            (options.zoom ?: cameraState.zoom).coerceIn(0.0, 25.5),
            options.bearing ?: cameraState.bearing,
            (options.pitch ?: cameraState.pitch).coerceIn(0.0, 85.0)
        )
    }

    private fun worldSize() = TILE_SIZE * 2.0.pow(cameraState.zoom)

    private fun project(point: Point): Pair<Double, Double> {
        val sinLat = sin(Math.toRadians(point.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        val x = (point.longitude() + 180.0) / 360.0
        val y = 0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)
        return Pair(x * worldSize(), y * worldSize())
    }

    private fun unproject(x: Double, y: Double): Point {
        val lng = x / worldSize() * 360.0 - 180.0
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / worldSize()))) - PI / 2)
        return Point.fromLngLat(lng, lat)
    }

    private companion object {
        const val TILE_SIZE = 512.0
        const val MAX_LATITUDE = 85.051128779806
    }
}
