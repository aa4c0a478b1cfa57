package app.suggestions

import com.mapbox.geojson.Point

/**
 * An address suggestion from the search engine; the same type is kept as a recent-history record.
 */
data class NearbySuggestion(
    val id: String,
    val name: String,
    val addressFormatter: AddressFormatter?,
    val coordinate: Point?
)

data class AddressFormatter(private val address: String?) {
    /** The full address, or null when the engine has none. */
    fun format(): String? = address?.takeIf { it.isNotBlank() }
}
