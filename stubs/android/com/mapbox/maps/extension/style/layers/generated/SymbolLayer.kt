// Stand-in for the Mapbox Maps SDK v10 symbol layer, not a renderer: the layer keeps its properties.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

interface SymbolLayerDsl {
    fun iconImage(iconImage: String): SymbolLayer
    fun iconImage(iconImage: Expression): SymbolLayer
    fun iconSize(iconSize: Double): SymbolLayer
    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer
    fun iconColor(iconColor: Int): SymbolLayer
    fun iconColor(iconColor: Expression): SymbolLayer
    fun textField(textField: Expression): SymbolLayer
    fun textSize(textSize: Double): SymbolLayer
    fun textColor(textColor: Int): SymbolLayer
    fun textAllowOverlap(textAllowOverlap: Boolean): SymbolLayer
    fun filter(filter: Expression): SymbolLayer
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId), SymbolLayerDsl {

    /** Layout and paint properties by their style-spec names, e.g. "icon-size". */
    val properties = LinkedHashMap<String, Any>()

    /**
     * Only records the value under its style-spec name, replacing any earlier value; in the SDK, a
     * layer already added to a style also sends each change to the map.
     */
    private fun set(name: String, value: Any) = apply { properties[name] = value }

    override fun iconImage(iconImage: String) = set("icon-image", iconImage)
    override fun iconImage(iconImage: Expression) = set("icon-image", iconImage)
    override fun iconSize(iconSize: Double) = set("icon-size", iconSize)
    override fun iconAllowOverlap(iconAllowOverlap: Boolean) = set("icon-allow-overlap", iconAllowOverlap)
    override fun iconColor(iconColor: Int) = set("icon-color", iconColor)
    override fun iconColor(iconColor: Expression) = set("icon-color", iconColor)
    override fun textField(textField: Expression) = set("text-field", textField)
    override fun textSize(textSize: Double) = set("text-size", textSize)
    override fun textColor(textColor: Int) = set("text-color", textColor)
    override fun textAllowOverlap(textAllowOverlap: Boolean) = set("text-allow-overlap", textAllowOverlap)
    override fun filter(filter: Expression) = apply { this.filter = filter }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayerDsl.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
