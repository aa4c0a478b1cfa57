package io.parking.core.data

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.parking.core.data.zone.Zone

/**
 * The zone as a GeoJSON point feature at its location, with its id, number, name and the map
 * image named by icon.
 */
fun toGeoJsonItem(zone: Zone, icon: String): String {
    val feature = Feature.fromGeometry(Point.fromLngLat(zone.location.lng, zone.location.lat))
    feature.addNumberProperty("id", zone.id)
    feature.addStringProperty("number", zone.number)
    feature.addStringProperty("name", zone.name)
    feature.addStringProperty("icon", icon)
    return feature.toJson()
}
