/*
 * When invoked with true, sets the view model to loading and posts a Location with provider "gps"
 * holding the map camera's current center, not a device fix; false does nothing.
 */
package app.findparking

import android.location.Location
import com.mapbox.maps.MapboxMap

internal class LocationPermissionCallback(
    private val fragment: FindParkingFragment,
    private val map: MapboxMap,
) : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            fragment.findParkingViewModel.setLoading(true)

            val location = Location("gps")
            location.latitude = map.cameraState.center.latitude()
            location.longitude = map.cameraState.center.longitude()
            fragment.findParkingViewModel.location.postValue(location)
        }
    }
}
