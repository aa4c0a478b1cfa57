// Stand-in for the Mapbox SDK (com.mapbox.bindgen), not a renderer: only the members the app calls.
package com.mapbox.bindgen

/** Either a value or an error, as the SDK's query callbacks deliver them. */
class Expected<E, V>(val error: E?, val value: V?) {
    val isValue: Boolean get() = value != null
    val isError: Boolean get() = error != null
}
