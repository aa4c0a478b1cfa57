// Stand-in for the Mapbox Maps SDK v10 location component plugin, not a renderer: it only holds
// whether the puck is shown and which puck.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D

class LocationComponentPlugin {
    var enabled = false
    var locationPuck: LocationPuck = LocationPuck2D()
}

val MapView.location: LocationComponentPlugin get() = locationPlugin
