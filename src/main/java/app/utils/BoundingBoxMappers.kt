/*
 * Converts bounding boxes between the GeoJSON and search core types, mapping southwest and
 * northeast corners to min and max.
 */
package app.utils

import com.mapbox.geojson.BoundingBox
import com.mapbox.search.internal.bindgen.LonLatBBox

fun BoundingBox.mapToCore(): LonLatBBox {
    return LonLatBBox(southwest(), northeast())
}

fun LonLatBBox.mapToPlatform(): BoundingBox {
    return BoundingBox.fromPoints(min, max)
}
