/*
 * Holds the state of a map screen that finds nearby parking zones, exposing it to the UI as
 * LiveData. On creation it reads the last saved location from settings and turns it into a search
 * query. Only then does it wire zonesResource to two repository streams: nearby zones keyed by
 * searchQuery and zone-number lookups keyed by zoneNumber, and whichever emits last wins. Nearby
 * results are also kept as a copy that a text filter narrows without new queries, while searchMode
 * records which stream produced the current list. Zone and map-feature selection remember the
 * previous choice, and camera helpers derive zoom levels and animation durations from settings and
 * the current CameraState.
 */
package app.findparking

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import map.legend.MapLegendPin
import java.util.Locale
import app.coroutines.CoroutineContextProvider
import app.currency.CurrencyFormatter
import app.locale.LocaleUtils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Every settings read here runs on the io context and hands its result back on the main context,
 * because LiveData.value writes and the callbacks that use them must run on the main thread.
 */
class FindParkingViewModel(
    private val zoneRepository: ZoneRepository,
    private val preferences: OperatorLoginPreferenceUtil,
    private val settingsRepo: SettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) : ViewModel() {
    /**
     * Input for a nearby-zones query: searchLocation is where to look and userLocation is where
     * the user is; both are the same point when the query comes from a map point. searchRadius is
     * null while the searchRadius LiveData has no value.
     */
    data class SearchQuery(
        val searchLocation: Location,
        val userLocation: Location,
        val searchRadius: Int?
    )

    companion object {
        const val DEFAULT_MIN_ZOOM = 0.0
        const val DEFAULT_MAX_ZOOM = 25.0
        private const val MAP_TILE_PIXELS = 512.0
        private const val MILLIS_PER_ZOOM = 1250
        /**
         * Lower bound on animation duration in cameraAnimation: any computed duration below 2000
         * ms, including a negative one, is raised to it.
         */
        private const val MILLIS_PER_ZOOM_MIN = 2000
        private const val CIRCLE_OF_LATITUDE = 4.0075016686E7
    }

    var locationReady = false
    var cameraIndex = -1
    private var pendingIndex = -1
    var searchActive = false
    var mapLoaded = false
    private val searchQuery = MutableLiveData<SearchQuery>()
    var location = MutableLiveData<Location>()
        private set
    val searchRadius = MutableLiveData<Int>()
    /**
     * Single list the UI observes; it is written by both zone streams and by filterNearbyZones, so
     * it shows whichever of those wrote last.
     */
    val zonesResource = MediatorLiveData<Resource<List<Zone>>>()
    var searchMode = MutableLiveData(NearbyZonesBottomSheet.SearchMode.FILTER)
        private set
    private var customCityName: String? = null
    var enabledFlag: Boolean? = null
    /**
     * Last nearby-zones result, kept so filterNearbyZones can rebuild the list from it;
     * zone-number results never replace it.
     */
    private var nearbyZonesCopy: Resource<List<Zone>>? = null
    var nearbyItems = listOf<MapLegendPin>()
    var cameraState: CameraState? = null
        private set
    var mapCenter = MutableLiveData<Point>()
        private set
    var geoJsonSource: GeoJsonSource? = null

    /**
     * The zone that was selected before the latest selectZone call, not the current one, which
     * lives in selectedZoneLive.
     */
    var selectedZone: Zone? = null
        private set
    val selectedZoneLive: MutableLiveData<Zone?> = MutableLiveData()
    val selectedFeatureLive: MutableLiveData<Feature?> = MutableLiveData()
    /**
     * Feature selected before the latest change; picking the already-selected feature again leaves
     * it unchanged.
     */
    var lastFeature: Feature? = null
        private set

    /**
     * Latest zone number from submitSearch; each new value switches the zone-number lookup stream
     * to a fresh repository query.
     */
    private var zoneNumber: MutableLiveData<String> = MutableLiveData()
    val screenState: MutableLiveData<ScreenState> = MutableLiveData()
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val filterVisible: MutableLiveData<Boolean> = MutableLiveData()
    val searchZoom: MutableLiveData<Int> = MutableLiveData()
    val zoneIndex: MutableLiveData<Int?> = MutableLiveData()
    val bottomSheetMode: MutableLiveData<Int> = MutableLiveData()
    val zoomLevel: MutableLiveData<Int?> = MutableLiveData()
    var permissionGranted: MutableLiveData<Boolean?> = MutableLiveData()
        private set
    var servicesEnabled: MutableLiveData<Boolean?> = MutableLiveData()
        private set
    var findParkingAvailable: MutableLiveData<Boolean> = MutableLiveData()
        private set

    /**
     * Calls bindSources only after the saved location has been turned into a search query, so the
     * nearby stream starts from that location; lastLocation's first value is used as latitude and
     * its second as longitude.
     */
    init {
        viewModelScope.launch(coroutineContextProvider.io) {
            val settings = settingsRepo.getAppSettings()
            val pair = settings.lastLocation
            viewModelScope.launch(coroutineContextProvider.main) {
                val loc = buildLocation(pair.first, pair.second)
                this@FindParkingViewModel.location.postValue(loc)
                onUserLocation(loc)
                bindSources()
            }
        }
    }

    /**
     * Both sources are switchMaps, so a new query or number drops the previous repository LiveData
     * and only the newest result reaches zonesResource.
     */
    private fun bindSources() {
        zonesResource.addSource(zoneNumber.switchMap { number ->
            zonesByNumber(number)
        }) { result ->
            publishZoneResult(result)
        }
        zonesResource.addSource(searchQuery.switchMap { query ->
            nearbyZonesLive(query)
        }) { result ->
            publishNearbyResult(result)
        }
    }

    /**
     * Writes only on a real change so observers see no repeated emissions; like the other setters
     * it uses setValue and must be called on the main thread.
     */
    fun setLoading(value: Boolean) {
        if (loading.value != value) {
            loading.value = value
        }
    }

    /**
     * Three cases: null clears the selection and remembers what was selected; the already-selected
     * feature requests zoom level 3 instead of being reselected; any other feature becomes
     * selected and the previous one is remembered. Equality is Feature.equals, so an equal but
     * distinct instance counts as the same feature.
     */
    fun setSelectedFeature(feature: Feature?) {
        when {
            feature == null -> {
                // Feature is null - deselect
                lastFeature = selectedFeatureLive.value
                selectedFeatureLive.value = null
            }

            selectedFeatureLive.value == feature -> {
                // Same feature selected again
                setZoomLevel(3)
            }

            else -> {
                // New feature, capture current as last and select new one
                lastFeature = selectedFeatureLive.value
                selectedFeatureLive.value = feature
            }
        }
    }

    private fun getSelectedZoneId(): Long {
        // -1 means no selection, which lets callers test with a simple <= 0 check.
        return selectedZoneLive.value?.id ?: -1L
    }

    /**
     * Ids of zero or below clear the selection. Selecting the current zone again sets zoneIndex to
     * 3. Any other id is looked up in the list currently shown in zonesResource, so a zone that is
     * filtered out or not yet loaded is not selected and the old selection stays.
     */
    fun selectZone(id: Long) {
        if (id > 0) {
            val current = selectedZoneLive.value
            if (current != null && current.id == id) {
                setZoneIndex(3)
            } else {
                selectedZone = selectedZoneLive.value
                zonesResource.value?.data?.let { zones ->
                    selectZoneFromList(zones, id)
                }
            }
        } else {
            selectedZone = selectedZoneLive.value
            selectedZoneLive.value = null
        }
    }

    /**
     * An empty list clears the selection, while an id missing from a non-empty list returns early
     * and keeps the current selection.
     */
    private fun selectZoneFromList(list: List<Zone>, zoneId: Long) {
        if (list.isEmpty()) {
            selectedZoneLive.value = null
            return
        }
        val zone = list.firstOrNull { it.id == zoneId } ?: return
        selectedZoneLive.value = zone
    }

    fun setZoneIndex(value: Int?) {
        if (value != zoneIndex.value) {
            zoneIndex.value = value
        }
    }

    /**
     * Does nothing until a location is known. The camera moves later, once the zoom setting has
     * been read, with pitch and bearing carried over from the last recorded camera state.
     */
    fun centerMapOnLocation(mapboxMap: MapboxMap) {
        val loc = location.value ?: return
        val point = Point.fromLngLat(loc.longitude, loc.latitude)
        getFindParkingZoom(point.latitude()) { zoom ->
            val options = buildCameraOptions(point, zoom)
            mapboxMap.setCamera(options)
        }
    }

    /**
     * Returns the Job so callers can cancel it; returnBody runs on the main context and does not
     * run if the ViewModel is cleared first.
     */
    fun getFindParkingEnabled(returnBody: (Boolean) -> Unit): Job {
        return viewModelScope.launch(coroutineContextProvider.io) {
            val settings = settingsRepo.getAppSettings()
            val enabled = settings.findParkingEnabled
            viewModelScope.launch(coroutineContextProvider.main) {
                returnBody(enabled)
            }
        }
    }

    /**
     * The stored find-parking zoom setting is treated as a search distance and converted into a
     * zoom for this latitude by calculateZoomLevel.
     */
    private fun getFindParkingZoom(latitude: Double, onZoom: (Double) -> Unit) {
        viewModelScope.launch(coroutineContextProvider.io) {
            val settings = settingsRepo.getAppSettings()
            val zoomSetting = settings.findParkingZoom

            viewModelScope.launch(coroutineContextProvider.main) {
                onZoom(calculateZoomLevel(latitude, zoomSetting))
            }
        }
    }

    /**
     * Before any setCameraState call this falls back to a pitch of 10 and a bearing of 0;
     * afterwards the current tilt and rotation are kept.
     */
    private fun buildCameraOptions(point: Point, zoom: Double): CameraOptions {
        val builder = CameraOptions.Builder().center(point).zoom(zoom)
        val builder1 = builder.pitch(cameraState?.pitch ?: 10.0)
        return builder1.bearing(cameraState?.bearing ?: 0.0).build()
    }

    /**
     * A name set through setCustomCityName wins unless it is null or empty, in which case the
     * stored location label is used.
     */
    fun getCityName(context: Context): String {
        val defaultName = preferences.getLocationLabel(context)
        return customCityName?.takeIf { it.isNotEmpty() } ?: defaultName
    }

    /**
     * Only a locale whose country matches the US gets miles; every other country gets kilometers.
     */
    fun formatDistance(context: Context, distance: Float): String {
        val locale = LocaleUtils.getLocale(context)
        return if (locale.country == Locale.US.country)
            CurrencyFormatter.formatMiles(distance)
        else
            CurrencyFormatter.formatKilometers(distance)
    }

    fun setFilterVisible(value: Boolean) {
        if (filterVisible.value != value) {
            filterVisible.value = value
        }
    }

    /**
     * Unlike the other setters, this always writes, so observers are notified even when the zoom
     * is unchanged.
     */
    fun setSearchZoom(value: Int) {
        searchZoom.value = value
    }

    fun setScreenState(screenState: ScreenState) {
        if (this.screenState.value != screenState) {
            this.screenState.value = screenState
        }
    }

    /**
     * Works only on the saved nearby result and does nothing before the first one arrives. An
     * empty filter restores the full list; otherwise only zones whose number contains the text,
     * case-sensitively, are kept, with status, message and error copied over. Example: filter "12"
     * keeps zones 120 and 312 but not 21. If the saved result has no data, a non-empty filter sets
     * zonesResource to null.
     */
    fun filterNearbyZones(filterString: String) {
        val copy = nearbyZonesCopy ?: return
        val result = if (filterString.isEmpty()) {
            searchMode.value = NearbyZonesBottomSheet.SearchMode.FILTER
            copy
        } else {
            copy.data?.let { data ->
                searchMode.value = NearbyZonesBottomSheet.SearchMode.FILTER
                val filtered = data.filter { zone ->
                    zone.number.contains(filterString)
                }
                Resource(copy.status, filtered, copy.message, copy.error)
            }
        }
        zonesResource.value = result
    }

    /**
     * Each call updates one component. Availability needs both components to have been reported
     * true, so a component not yet reported (null) keeps it false.
     */
    fun updatePermissionState(enabled: Boolean, locationComponent: LocationComponent) {
        when (locationComponent) {
            LocationComponent.PERMISSION -> permissionGranted.value = enabled
            LocationComponent.SERVICES -> servicesEnabled.value = enabled
        }
        findParkingAvailable.value = permissionGranted.value == true && servicesEnabled.value == true
    }

    fun setCustomCityName(value: String?) {
        customCityName = value
    }

    /**
     * Collapses the bottom sheet only when no zone is selected; otherwise the sheet mode is left
     * alone.
     */
    fun ensureZoneBottomSheet() {
        if (getSelectedZoneId() <= 0) {
            setBottomSheetMode(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    fun setPendingIndex(index: Int) {
        pendingIndex = index
    }

    fun setBottomSheetMode(mode: Int) {
        val value = bottomSheetMode.value
        if (value == null || mode != value) {
            bottomSheetMode.value = mode
        }
    }

    fun setZoomLevel(level: Int?) {
        if (level != zoomLevel.value) {
            zoomLevel.value = level
        }
    }

    fun setCameraState(state: CameraState) {
        cameraState = state
    }

    /**
     * Searches around the camera center once a camera state has been recorded, otherwise around
     * the user location; the user location is always passed as the user's position.
     */
    fun onUserLocation(userLocation: Location) {
        searchQuery.value = searchQueryAt(userLocation)
    }

    fun onMapPoint(point: Point) {
        searchQuery.value = searchQueryForPoint(point)
    }

    fun submitSearch(number: String) {
        zoneNumber.value = number
    }

    /**
     * Reassigning the same value makes LiveData dispatch it again, so observers react even though
     * the location has not changed.
     */
    fun refreshLocation() {
        location.value = location.value
    }

    private fun searchQueryAt(location: Location): SearchQuery {
        val center = cameraState?.center
        val value = searchRadius.value
        val location1 = Location("").apply {
            latitude = center?.latitude() ?: location.latitude
            longitude = center?.longitude() ?: location.longitude
        }
        return SearchQuery(location1, location, value)
    }

    /**
     * A map point is used as both the search origin and the user location.
     */
    private fun searchQueryForPoint(point: Point): SearchQuery {
        val value = searchRadius.value
        val location = Location("").apply {
            latitude = point.latitude()
            longitude = point.longitude()
        }
        return SearchQuery(location, location, value)
    }

    private fun nearbyZonesLive(query: SearchQuery) = zoneRepository.getNearbyZones(
        query.searchLocation,
        query.userLocation,
        query.searchRadius
    )

    /**
     * Switches back to FILTER mode and refreshes the saved copy, so any later text filter starts
     * from this result.
     */
    private fun publishNearbyResult(resource: Resource<List<Zone>>) {
        searchMode.value = NearbyZonesBottomSheet.SearchMode.FILTER
        zonesResource.value = resource
        nearbyZonesCopy = resource

    }

    enum class ScreenState {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET
    }

    private fun zonesByNumber(number: String?) = number?.let { zoneRepository.getZoneByNumber(it, null, true) }

    // Halves the latitude-dependent tile span until it brackets the search distance; the step count is the zoom
    private fun calculateZoomLevel(latitude: Double, searchDistance: Double): Double {
        val squArcPow = sqrt(524288.0)
        // Scales the setting before comparing it with mapTile. Example: a setting of 1 gives 1 * 2
        // * 5280 / 724.08 ≈ 14.58.
        val distance = searchDistance * 2 * 5280 / squArcPow
        val latitudeAbs = abs(latitude)
        var mapTile: Double
        // The starting span depends only on which 20-degree band of absolute latitude the point
        // lies in; 80 degrees and above share the last value.
        when {
            latitudeAbs >= 0f && latitudeAbs < 20f -> mapTile = 256796.21
            latitudeAbs >= 20f && latitudeAbs < 40f -> mapTile = 241309.5
            latitudeAbs >= 40f && latitudeAbs < 60f -> mapTile = 196717.31
            latitudeAbs >= 60f && latitudeAbs < 80f -> mapTile = 128398.1
            else -> mapTile = 44592.19
        }
        // A distance larger than the whole starting span gives the widest zoom, 0.
        if (distance > mapTile) {
            return DEFAULT_MIN_ZOOM
        }
        // Example at latitude 45 with distance 14.58: the span starts at 196717.31 and after 13
        // halvings is about 24.01, whose half, 12.01, brackets 14.58, so zoom 13 is returned.
        for (level in 0..24) {
            val halfTile = mapTile / 2.0
            if (halfTile <= distance && distance <= mapTile) {
                val zoom = level.toDouble()
                return when {
                    zoom <= DEFAULT_MIN_ZOOM -> DEFAULT_MIN_ZOOM
                    zoom >= DEFAULT_MAX_ZOOM -> DEFAULT_MAX_ZOOM
                    else -> zoom
                }
            }
            mapTile = halfTile
        }
        // Reached when no bracket holds the distance, which includes a zero or negative distance;
        // a fixed zoom of 16 is used then.
        return 16.0
    }

    private fun publishZoneResult(resource: Resource<List<Zone>>) {
        searchMode.value = NearbyZonesBottomSheet.SearchMode.SEARCH
        zonesResource.value = resource
    }

    // Zooms in relative to the current camera and derives an animation duration from the zoom change
    fun cameraAnimation(point: Point, position: CameraState): Pair<CameraOptions, Long> {
        val latitudeCos = Math.cos(point.latitude())
        val scaledCircle = latitudeCos * CIRCLE_OF_LATITUDE
        val tileScale = 2.0.pow(position.zoom)
        // The cosine terms cancel, so zoomDelta is |log2(50 / (512 * 2^zoom))| and depends only on
        // the current zoom; for zooms above about -3.36 it equals the current zoom plus about
        // 3.36.
        val zoomDelta =
            abs(log2(scaledCircle / tileScale / MAP_TILE_PIXELS * 50.0 / (cos(point.latitude()) * CIRCLE_OF_LATITUDE)))
        // Example: from zoom 10, zoomDelta ≈ 13.36, so the target zoom is ≈ 13.02 and the duration
        // is (13.02 - 10) * 1250, about 3777 ms, which is above the 2000 ms floor.
        val zoomLevel = zoomDelta * 0.975
        val duration = ((zoomLevel - position.zoom) * MILLIS_PER_ZOOM).toLong()
        val l2 = if (duration < MILLIS_PER_ZOOM_MIN) MILLIS_PER_ZOOM_MIN.toLong() else duration

        // Bearing and pitch come from the given position, so the animation only moves and zooms
        // the camera.
        val options = CameraOptions.Builder()
            .center(point)
            .zoom(zoomLevel)
            .bearing(position.bearing)
            .pitch(position.pitch)
            .build()
        return Pair(options, l2)
    }

    /**
     * Only latitude and longitude are set on the returned Location.
     */
    fun buildLocation(latitude: Double, longitude: Double): Location {
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    fun getZoneById(id: Long) = zoneRepository.getZoneById(id)

    fun observeSettings(): LiveData<Resource<AppSettings>> = settingsRepo.getSettings(true)

    fun getSearchZoneRepo(): SettingsRepository = settingsRepo

    /**
     * Identifies which of the two inputs to findParkingAvailable an updatePermissionState call
     * reports.
     */
    enum class LocationComponent {
        PERMISSION, SERVICES
    }

}
