/*
 * Routes a tapped map feature into FindParkingViewModel. A feature with an id property clears the
 * selection. Any other feature becomes the selection: it raises zoom level 5 to 6, shows the
 * filter and requests the POI details sheet.
 */
package app.findparking

import com.mapbox.maps.QueriedFeature

class PoiFeatureClickHandler(private val findParkingViewModel: FindParkingViewModel) {

    fun handleQueriedFeature(queriedFeature: QueriedFeature) {
        if (queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.setSelectedFeature(null)
            return
        }

        if (findParkingViewModel.zoomLevel.value == 5) findParkingViewModel.setZoomLevel(6)

        findParkingViewModel.setSelectedFeature(queriedFeature.feature)
        findParkingViewModel.setFilterVisible(true)
        findParkingViewModel.setScreenState(
            FindParkingViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET)
    }
}
