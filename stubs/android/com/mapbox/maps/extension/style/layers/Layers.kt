// Stand-in for the Mapbox Maps SDK v10 style extension, not a renderer: only the members the app calls.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression

abstract class Layer(val layerId: String, val sourceId: String) {
    /** Only features for which this evaluates to true are drawn, and so found by queries. */
    var filter: Expression? = null
        protected set
}

fun Style.addLayer(layer: Layer) = addStyleLayer(layer)

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }

inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? = getLayer(layerId) as? T
