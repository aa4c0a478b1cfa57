// Stand-in for the Mapbox Search SDK core engine, not a search service: it matches a query against
// the addresses it is given.
package com.mapbox.search.internal.bindgen

import com.mapbox.geojson.Point

class LonLatBBox(val min: Point, val max: Point)

class SearchAddress(val id: String, val name: String, val address: String?, val coordinate: Point)

interface SearchEngineInterface {
    fun search(query: String, limit: Int): List<SearchAddress>
}

/** Every word of the query must occur, in any case, in the name or the address. */
class LocalSearchEngine(addresses: List<SearchAddress> = emptyList()) : SearchEngineInterface {
    val addresses = addresses.toMutableList()

    override fun search(query: String, limit: Int): List<SearchAddress> {
        val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return addresses.filter { address ->
            val text = address.name + " " + (address.address ?: "")
            words.all { text.contains(it, ignoreCase = true) }
        }.take(limit)
    }
}
