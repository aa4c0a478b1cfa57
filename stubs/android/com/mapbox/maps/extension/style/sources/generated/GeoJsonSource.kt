// Stand-in for the Mapbox Maps SDK v10 GeoJSON source, not a renderer: it keeps the features it is
// given (no clustering is computed) so rendered-feature queries can find them.
package com.mapbox.maps.extension.style.sources.generated

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.gson.GeometryGeoJson
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(builder: Builder) : Source(builder.sourceId) {

    val cluster = builder.cluster
    val clusterMaxZoom = builder.clusterMaxZoom
    val clusterRadius = builder.clusterRadius
    val lineMetrics = builder.lineMetrics

    var features: List<Feature> = builder.features
        private set

    /** GeoJSON text: a FeatureCollection, a Feature or a Geometry. "null" or anything else leaves no features. */
    fun data(value: String): GeoJsonSource = apply { features = parse(value) }

    fun featureCollection(value: FeatureCollection): GeoJsonSource = apply { features = value.features().orEmpty() }

    fun feature(value: Feature): GeoJsonSource = apply { features = listOf(value) }

    class Builder(val sourceId: String) {
        internal var features: List<Feature> = emptyList()
        internal var cluster = false
        internal var clusterMaxZoom = 14L
        internal var clusterRadius = 50L
        internal var lineMetrics = false

        fun data(value: String) = apply { features = parse(value) }
        fun featureCollection(value: FeatureCollection) = apply { features = value.features().orEmpty() }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun clusterMaxZoom(value: Long) = apply { clusterMaxZoom = value }
        fun clusterRadius(value: Long) = apply { clusterRadius = value }
        fun lineMetrics(value: Boolean) = apply { lineMetrics = value }
        fun build() = GeoJsonSource(this)
    }

    private companion object {
        /**
         * Parses the text on the spot, and malformed text, a non-object or an object without
         * "type" silently gives no features; the SDK instead passes the text to the map engine to
         * parse.
         */
        fun parse(json: String): List<Feature> = try {
            val element = JsonParser.parseString(json)
            if (!element.isJsonObject) {
                emptyList()
            } else {
                when (element.asJsonObject.get("type")?.asString) {
                    "FeatureCollection" -> FeatureCollection.fromJson(json).features().orEmpty()
                    "Feature" -> listOf(Feature.fromJson(json))
                    null -> emptyList()
                    else -> listOf(Feature.fromGeometry(GeometryGeoJson.fromJson(json)))
                }
            }
        } catch (e: RuntimeException) {
            emptyList()
        }
    }
}
