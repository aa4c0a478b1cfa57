// Stand-in for the Mapbox Maps SDK v10 plugin types, not a renderer: only the members the app calls.
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

sealed class Plugin(val id: String) {
    class Mapbox(id: String) : Plugin(id)
}

sealed class LocationPuck

data class LocationPuck2D(
    val topImage: Drawable? = null,
    val bearingImage: Drawable? = null,
    val shadowImage: Drawable? = null
) : LocationPuck()
