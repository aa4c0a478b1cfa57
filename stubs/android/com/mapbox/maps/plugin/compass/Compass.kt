// Stand-in for the Mapbox Maps SDK v10 compass plugin, not a renderer: only the members the app calls.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    var enabled = true
    var fadeWhenFacingNorth = true
}

val MapView.compass: CompassPlugin get() = compassPlugin
