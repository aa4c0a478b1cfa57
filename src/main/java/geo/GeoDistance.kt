/*
 * Distance between two map points by the haversine formula on a spherical Earth.
 */
package geo

import com.mapbox.geojson.Point
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoDistance {

    /**
     * Mean Earth radius in kilometres.
     */
    private const val EARTH_RADIUS_KM = 6371.0088

    /**
     * Great-circle distance between the points, in kilometres.
     */
    fun distanceBetween(from: Point, to: Point): Double {
        val lat1 = Math.toRadians(from.latitude())
        val lat2 = Math.toRadians(to.latitude())
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude() - from.longitude())
        // For two points on one meridian 1° apart, this gives about 111.2 km.
        val a = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }
}
