package results

import com.mapbox.geojson.Point

/** The place a selected suggestion resolves to. */
data class PlaceResult(val id: String, val name: String, val address: String?, val coordinate: Point?)
