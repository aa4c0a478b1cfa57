package app.findparking

import com.mapbox.maps.QueriedFeature

class PoiFeatureClickHandler(private val findParkingViewModel: FindParkingSharedViewModel) {

    /**
     * Features with an "id" property clear the selection instead of opening details. The zoom
     * level moves only from 5 to 6, and other values are left unchanged.
     */
    fun handleQueriedFeature(queriedFeature: QueriedFeature) {
        if (queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.selectedFeature = null
            return
        }

        if (findParkingViewModel.zoomLevel.value == 5) findParkingViewModel.updateZoomLevel(6)

        findParkingViewModel.selectedFeature = queriedFeature.feature
        findParkingViewModel.updateFilterVisible(true)
        findParkingViewModel.screenState =
            FindParkingSharedViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET
    }
}
