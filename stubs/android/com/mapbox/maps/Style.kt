// Stand-in for the Mapbox Maps SDK v10, not a renderer: the style keeps its sources, layers and
// images in memory so the app's own map code and rendered-feature queries can run against them.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(val styleURI: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class StyleImage(val bitmap: Bitmap, val sdf: Boolean)

    internal val sources = LinkedHashMap<String, Source>()
    /** Bottom-most first, as added. */
    internal val layers = mutableListOf<Layer>()
    internal val images = HashMap<String, StyleImage>()

    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = StyleImage(bitmap, sdf)
    }

    fun hasStyleImage(imageId: String): Boolean = images.containsKey(imageId)

    fun styleSourceExists(sourceId: String): Boolean = sources.containsKey(sourceId)

    fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

    internal fun addStyleSource(source: Source) {
        check(!sources.containsKey(source.sourceId)) { "Add source failed: Source ${source.sourceId} already exists" }
        sources[source.sourceId] = source
    }

    internal fun addStyleLayer(layer: Layer) {
        check(!styleLayerExists(layer.layerId)) { "Add layer failed: Layer ${layer.layerId} already exists" }
        layers.add(layer)
    }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
    }
}
