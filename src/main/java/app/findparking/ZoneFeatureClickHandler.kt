/*
 * A tapped feature without an "id" property selects zone 0; otherwise its id is read as a Long and
 * selected, the filter is shown and the zone details bottom sheet opens.
 */
package app.findparking

import com.mapbox.maps.QueriedFeature

internal class ZoneFeatureClickHandler(private val findParkingViewModel: FindParkingViewModel) {
    fun onFeatureClicked(queriedFeature: QueriedFeature) {
        if (!queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.selectZone(0L)
        } else {
            val zoneIndex = findParkingViewModel.zoneIndex.value
            // A zone index of exactly 5 moves to 6 before the zone is selected; any other value,
            // or null, is left unchanged.
            if (zoneIndex != null && zoneIndex == 5) {
                findParkingViewModel.setZoneIndex(6)
            }

            val zoneId = queriedFeature.feature.getProperty("id")
            findParkingViewModel.selectZone(zoneId.asLong)
            findParkingViewModel.setFilterVisible(true)
            findParkingViewModel.setScreenState(FindParkingViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
        }
    }
}
