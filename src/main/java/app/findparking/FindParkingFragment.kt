/*
 * Drives the find-parking map screen. It builds a Mapbox map inside the fragment's view, fills it
 * with clustered zone and static point-of-interest GeoJSON sources and their symbol layers, and
 * keeps them in step with LiveData from FindParkingViewModel. Observers registered in onCreate
 * push view-model changes (zones, settings, selections, map center, bottom-sheet state) into the
 * map and the sheet views, while map gestures, clicks and idle events flow back into the view
 * model. Style content is built once per map and style through refreshZoneSource, onMapStyleReady
 * and setupStyle; mapZonesLoaded guards this and is reset whenever the view or the style is
 * replaced. A selection is shown by flying to it, bouncing an icon with a shared animator, and
 * then copying the feature under the point into the selected-zone source.
 */
package app.findparking

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.GlyphsRasterizationOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.Style
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.toCameraOptions
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.zone.Zone
import io.parking.core.ui.scenes.pager.PagerActivity
import javax.inject.Inject
import app.payment2.BaseToolbarController
import app.checkout.ConfirmPaymentViewModel as ConfirmPaymentSharedViewModel
import app.helpers.DialogHelper
import app.findparking.FindParkingViewModel.LocationComponent as LocationCheckType
import app.findparking.FindParkingViewModel.ScreenState as BottomSheetEvent
import geo.GeoDistance
import app.navigation.MainNavigationEventHandler
import app.pager.SafeMapView
import permissions.LocationPermissionChecker
import app.preferences.AppSettings
import app.resources.ViewIds

/**
 * This Fragment manages the Find Parking screen.
 */
class FindParkingFragment : BaseToolbarController() {

    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    /**
     * Injected lateinit properties must be set before onCreate reads them; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var findParkingViewModel: FindParkingViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    /**
     * Each map click passes its first rendered feature to both this handler and
     * findParkingMapDelegate; onCreate builds both from the same view model.
     */
    private lateinit var poiMapDelegate: PoiFeatureClickHandler
    /**
     * True once setupStyle has added images, sources and layers to the current style.
     * onMapStyleReady checks it so they are not added twice, and onDestroyView and each style swap
     * set it back to false.
     */
    private var mapZonesLoaded = false
    private lateinit var findParkingMapDelegate: ZoneFeatureClickHandler

    /**
     * Null until setupMap runs in onViewCreated, and null again after onDestroyView. Every
     * observer therefore reaches the map through a safe call and does nothing while there is no
     * view.
     */
    private var mapView: MapView? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Both come from the nearby-zones sheet's view and stay null until the
     * NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED event, so setSearchHereVisible and the
     * location observer do nothing before then.
     */
    private var searchHereButton: Button? = null
    private var myLocationFab: FloatingActionButton? = null
    private var nearbyZonesFragment: NearbyZonesSheetFragment? = null
    /**
     * Cleared when the user starts dragging the map. Set again when the first style setup runs
     * with find parking available. updateLocationButton reads it.
     */
    private var followingCamera = true
    /**
     * One animator is shared by every animateSelectedZone call. Each call resets its values and
     * adds listeners, which its own end callback removes again.
     */
    private val iconAnimator = ValueAnimator()

    /**
     * Registered as a field initialiser because AndroidX only accepts registerForActivityResult
     * before the fragment is created. enableLocation launches it, and the granted-permission map
     * goes to handlePermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handlePermissionResult(result)
    }

    /**
     * Builds the click handlers and the location client, then subscribes every observer with the
     * fragment itself as owner. The observers therefore live for the fragment rather than for one
     * view, and must cope with a null mapView. The observer properties are initialised at
     * construction, before this runs. If hasLocationAccess reports access, the last known fix,
     * which may be null, goes to the view model through onLocationUpdated.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findParkingMapDelegate = ZoneFeatureClickHandler(findParkingViewModel)
        poiMapDelegate = PoiFeatureClickHandler(findParkingViewModel)

        // Location hook
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        reObserve(findParkingViewModel.zonesResource, this, zonesObserver)
        reObserve(findParkingViewModel.selectedZoneLive, this, zoneObserver)
        reObserve(findParkingViewModel.selectedFeatureLive, this, featureObserver)
        reObserve(findParkingViewModel.mapCenter, this, pointObserver)
        reObserve(findParkingViewModel.screenState, this, bottomSheetObserver)
        reObserve(findParkingViewModel.loading, this, showButtonObserver)
        reObserve(findParkingViewModel.findParkingAvailable, this, locationEnabledObserver)
        reObserve(findParkingViewModel.observeSettings(), this, parkingDetailsObserver)

        if (hasLocationAccess()) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                onLocationUpdated(location)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_find_parking, container, false)
    }

    override val screenName: String
        get() = "screen_view_find_parking"

    /**
     * hasLocationAccess is called for its side effect: it pushes the current permission and
     * GPS-provider state into the view model, since either can change while the screen is paused.
     * The session observer removes itself on its first value, so it acts once per resume; a
     * non-null session id switches the pager to the active-session page.
     */
    override fun onResume() {
        super.onResume()
        hasLocationAccess()
        reObserve(confirmPaymentSharedViewModel.sessionIdLiveData, this) { sessionId ->
            confirmPaymentSharedViewModel.sessionIdLiveData.removeObservers(this)
            if (sessionId != null) {
                (activity as PagerActivity).showPage(PagerActivity.Page.ACTIVE_SESSION)
            }
        }
    }

    /**
     * Both the toolbar and the map need the inflated view, so they are built here. setupMap is
     * what gives mapView a value.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupMap(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view gets a new map, which needs its own images, sources and layers.
        mapView = null
        mapZonesLoaded = false
    }

    /**
     * Observers and Listeners
     */
    private val zoneObserver =
        Observer<Zone?> { zone: Zone? ->
            zone?.let {
            } ?: run {
                // If a zone is currently selected, remove previous reference.
                if (findParkingViewModel.selectedZone != null) {
                    // Only a null selection acts here. When the view model still holds a
                    // selectedZone, the highlight in the selected-zone source is cleared; a
                    // non-null zone changes nothing.
                    mapView?.getMapboxMap()?.let {
                        clearSelectedZoneSource(it)
                    }
                }
            }
        }

    /**
     * Works like zoneObserver but checks lastFeature: a null feature clears the selected-zone
     * highlight when one was recorded, and a non-null feature needs nothing here.
     */
    private val featureObserver =
        Observer<Feature?> { feature: Feature? ->
            feature?.let {
            } ?: run {
                // If a feature is currently selected, remove previous reference.
                if (findParkingViewModel.lastFeature != null) {
                    mapView?.getMapboxMap()?.let {
                        clearSelectedZoneSource(it)
                    }
                }
            }
        }

    /**
     * Each new map center clears the old highlight and flies to the point. The flight's icon
     * animation then highlights whatever is rendered under that point (see focusPoint).
     */
    private val pointObserver =
        Observer<Point> { point: Point ->
            mapView?.getMapboxMap()?.let {
                focusPoint(it, point)
            }
        }

    /**
     * The view model's loading flag directly drives the visibility of the search-here button.
     */
    private val showButtonObserver =
        Observer<Boolean> { visible: Boolean ->
            setSearchHereVisible(visible)
        }

    /**
     * Re-evaluates the location button whenever find-parking availability changes. Nothing happens
     * until the nearby-zones sheet has supplied the button.
     */
    private val locationEnabledObserver =
        Observer<Boolean> { enabled: Boolean ->
            myLocationFab?.let {
                updateLocationButton(it, enabled)
            }
        }

    /**
     * Only SUCCESS acts. refreshZoneSource reads zonesResource again itself rather than using this
     * emission's data, and ERROR and LOADING leave the map as it is.
     */
    private val zonesObserver =
        Observer<Resource<List<Zone>>> { zoneResource ->
            when (zoneResource.status) {
                Status.SUCCESS -> {
                    refreshZoneSource()
                }

                Status.ERROR -> {
                }

                Status.LOADING -> {
                }
            }
        }

    private val bottomSheetObserver =
        Observer<BottomSheetEvent> { event ->
            when (event) {
                // The nearby-zones sheet starts half expanded, and the filter is hidden.
                BottomSheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {
                    val bottomSheetInitialState = BottomSheetBehavior.STATE_HALF_EXPANDED
                    findParkingViewModel.setBottomSheetMode(bottomSheetInitialState)
                    findParkingViewModel.setFilterVisible(false)
                }

                // Hides the keyboard and clears the loading state before the navigation handler
                // shows zone details inside the bottom-sheet container. Nothing is shown if the
                // view or the container is gone.
                BottomSheetEvent.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {
                    hideKeyboard()
                    findParkingViewModel.setLoading(false)
                    view?.findViewById<FrameLayout>(ViewIds.bottomSheetContainer)?.let {
                        mainNavigationEventHandler.showZoneDetails(childFragmentManager, it)
                    }
                }

                // Sent once the sheet fragment has a view. The button references are taken here
                // because they do not exist earlier. The location button is then matched to the
                // current availability, with a null value counting as unavailable.
                BottomSheetEvent.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {
                    // Fragment is loaded - get references to its views.
                    val view = this.nearbyZonesFragment?.view
                    view?.let { bottomSheetView ->
                        searchHereButton = bottomSheetView.findViewById(R.id.searchHereButton)
                        myLocationFab = bottomSheetView.findViewById(R.id.myLocationFAB)
                        myLocationFab?.let {
                            updateLocationButton(it, findParkingViewModel.findParkingAvailable.value == true)
                        }
                    }
                }

                // Follows the same path as zone details, but for POI details.
                BottomSheetEvent.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
                    hideKeyboard()
                    findParkingViewModel.setLoading(false)
                    getView()?.findViewById<FrameLayout>(ViewIds.bottomSheetContainer)?.let {
                        mainNavigationEventHandler.showPoiDetails(childFragmentManager, it)
                    }
                }
            }
        }

    /**
     * Applies app settings to the screen on SUCCESS. Every setting is optional, and a missing one
     * leaves the matching state untouched.
     */
    private val parkingDetailsObserver =
        Observer<Resource<AppSettings>> { parkingDetailsResource ->
            when (parkingDetailsResource.status) {
                Status.SUCCESS -> {
                    // defaultLocation is destructured into its two components, and the view model
                    // turns them into a Location that is set synchronously through value.
                    parkingDetailsResource.data?.defaultLocation?.let { (first, second) ->
                        findParkingViewModel.location.value =
                            findParkingViewModel.buildLocation(first, second)
                    }

                    // Loading a style URI replaces the whole style. The callback therefore
                    // restores the camera first and then rebuilds the map content.
                    parkingDetailsResource.data?.mapStyleUri?.let { styleUri ->
                        mapView?.getMapboxMap()?.let { mapBox ->
                            mapBox.loadStyleUri(styleUri) {
                                restoreCamera(mapBox)
                                // The swap dropped every image, source and layer, so they are
                                // built again on the new style.
                                mapZonesLoaded = false
                                refreshZoneSource()
                            }
                        }
                    }

                    // A new NearbyZonesSheetFragment is created each time a successful settings
                    // emission has this flag set.
                    if (parkingDetailsResource.data?.nearbyZonesEnabled == true) {
                        showNearbyZonesSheet()
                    }

                    // locationReady, mapLoaded and searchActive are copied straight from the
                    // settings; mapLoaded takes the disclaimer's showOnZoneInfoParkHere flag.
                    parkingDetailsResource.data?.let { settings ->
                        findParkingViewModel.locationReady = settings.followLocation
                    }

                    parkingDetailsResource.data?.displayDisclaimer?.let { disclaimer ->
                        findParkingViewModel.mapLoaded = disclaimer.showOnZoneInfoParkHere
                    }

                    parkingDetailsResource.data?.let { settings ->
                        findParkingViewModel.searchActive = settings.searchActive
                    }
                    parkingDetailsResource.data?.customCityName?.let { name ->
                        findParkingViewModel.setCustomCityName(name)
                    }
                    // The POI data is wrapped in a fresh clustered source (clusters up to zoom 16,
                    // radius 50) held by the view model. refreshZoneSource then adds it to the
                    // style, and addPoiSource skips it if the style already has a source with that
                    // id.
                    parkingDetailsResource.data?.staticPoisGeoJson?.let {
                        findParkingViewModel.geoJsonSource?.data(it)
                        findParkingViewModel.geoJsonSource = (
                            GeoJsonSource.Builder(STATIC_POIS_SOURCE)
                                .data(it)
                                .cluster(true)
                                .clusterMaxZoom(16)
                                .clusterRadius(50L)
                                .lineMetrics(true)
                                .build()
                        )
                        refreshZoneSource()
                    }

                    parkingDetailsResource.data?.mapLegendPins?.let { items ->
                        findParkingViewModel.nearbyItems = items
                    }

                    // enabledFlag later chooses the selected image in addMapImages and decides
                    // whether addPoiLayer tints POIs, so it only affects styles built after it is
                    // set.
                    parkingDetailsResource.data?.let { settings ->
                        findParkingViewModel.enabledFlag = settings.enabled
                    }
                }

                Status.ERROR -> {}
                Status.LOADING -> {}
            }
        }

    /**
     * Builds the map in code rather than from the layout: height-only constraint, locally
     * rasterised ideograph glyphs, a fixed plugin list, a disabled tile store and a texture view.
     * Returns at once if the fragment has no context.
     */
    @SuppressLint("MissingPermission")
    private fun setupMap(view: View) {
        val context = context ?: return
        val mapInitOptions = MapOptions.Builder().applyDefaultParams(context)
            .constrainMode(ConstrainMode.HEIGHT_ONLY)
            .glyphsRasterizationOptions(
                GlyphsRasterizationOptions.Builder()
                    .rasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                    .fontFamily("sans-serif")
                    .build()
            ).build()

        val mapPlugins = listOf(
            Plugin.Mapbox("MAPBOX_CAMERA_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_GESTURES_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_COMPASS_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_ANNOTATION_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LIFECYCLE_PLUGIN_ID")
        )

        val resourceOptions = ResourceOptions.Builder().applyDefaultParams(context)
            .accessToken(getString(R.string.mapbox_access_token))
            .tileStoreUsageMode(TileStoreUsageMode.DISABLED)
            .build()

        // This is only the initial camera. restoreCamera, or the view model's centring, replaces
        // it once a style loads.
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(-80.8431, 35.2271))
            .zoom(16.0)
            .bearing(34.33)
            .build()
        val options = MapInitOptions(
            context = context,
            mapOptions = mapInitOptions,
            plugins = mapPlugins,
            resourceOptions = resourceOptions,
            cameraOptions = cameraOptions,
            textureView = true
        )

        // mapView is set before the map is added to mapContainer and before listeners are
        // attached, so later callbacks can reach it.
        mapView = SafeMapView(context, options)
        view.findViewById<LinearLayout>(ViewIds.mapContainer).addView(mapView)

        // Location is enabled right away only when find parking is already known to be available.
        // Pitch is locked, and the compass stays visible even when facing north.
        mapView?.getMapboxMap()?.let { mapBox ->
            if (findParkingViewModel.findParkingAvailable.value == true) {
                enableLocation(mapView!!)
            }

            mapView?.gestures?.pitchEnabled = false
            mapView?.compass?.fadeWhenFacingNorth = false

            addMapListeners(mapBox)
        }
    }

    /**
     * Three listeners tie the map to the view model. Idle events report the camera and a search
     * radius, drag gestures stop camera following and save the camera, and clicks select a feature
     * or zoom into a cluster.
     */
    private fun addMapListeners(mapBox: MapboxMap) {
        // Listen for camera state for dynamic radius use.
        mapBox.addOnMapIdleListener { data ->
            findParkingViewModel.setCameraState(mapBox.cameraState)

            // Find REAL radius of current map region.
            val bounds = mapBox.coordinateBoundsForCamera(mapBox.cameraState.toCameraOptions())
            // The distance between the visible bounds' corners is multiplied by 1000, halved and
            // truncated. If GeoDistance.distanceBetween returned 3.2, the posted radius is 1600.
            // postValue lets the view model receive it from any thread.
            val searchRadius = (GeoDistance.distanceBetween(bounds.northeast, bounds.southwest ) * 1000 / 2).toInt()
            findParkingViewModel.searchRadius.postValue(searchRadius)
        }

        // Listen for map movement.
        val moveGestureListener = object : OnMoveListener {

            override fun onMove(detector: MoveGestureDetector): Boolean {
                return false
            }

            // Asks the view model to ensure the zone bottom sheet. The button shows the unfocused
            // icon until location is enabled again.
            override fun onMoveBegin(detector: MoveGestureDetector) {
                // Map has moved: stop following the camera and switch the button icon.
                setCameraFollowing(false)

                findParkingViewModel.ensureZoneBottomSheet()

                myLocationFab?.let { button ->
                    button.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity as Context,
                            R.drawable.ic_location_unfocused
                        )
                    )
                }
            }

            // The camera state is stored only inside the callback passed to getFindParkingEnabled.
            override fun onMoveEnd(detector: MoveGestureDetector) {
                findParkingViewModel.getFindParkingEnabled {
                    findParkingViewModel.setCameraState(mapBox.cameraState)
                }
            }
        }
        mapBox.addOnMoveListener(moveGestureListener)

        // Handle user clicks on the map. A map click can return a list of features which can be
        // drilled down to check detailed information.
        mapBox.addOnMapClickListener(OnMapClickListener { point ->
            val screenPoint = mapBox.pixelForCoordinate(point)
            // The first query covers only the zone, selected-zone and POI layers, and the first
            // hit is offered to both click handlers. A second query, across all layers, runs only
            // when this one finds nothing.
            mapBox.queryRenderedFeatures(
                RenderedQueryGeometry(screenPoint),
                RenderedQueryOptions(listOf(ZONE_LAYER, SELECTED_ZONE_LAYER, POI_LAYER), null)
            ) { featureExpected ->
                val firstFeature = featureExpected.value?.firstOrNull()
                if (firstFeature != null) {
                    // Perform logic for selected feature, based on type.
                    findParkingMapDelegate.onFeatureClicked(firstFeature)
                    poiMapDelegate.handleQueriedFeature(firstFeature)
                } else {
                    // Determine if the user has clicked on a zone cluster. Only cluster features
                    // carry point_count, so base-map features do not count.
                    mapBox.queryRenderedFeatures(
                        RenderedQueryGeometry(screenPoint),
                        RenderedQueryOptions(null, all { has { literal("point_count") } })
                    ) { clusterExpected ->
                        val firstCluster = clusterExpected.value?.firstOrNull()
                        // A cluster hit zooms through the view model's cameraAnimation. Its first
                        // value supplies center, zoom, bearing and pitch, and its second the
                        // animation duration.
                        if (firstCluster != null) {
                            val animation = findParkingViewModel.cameraAnimation(point, mapBox.cameraState)
                            mapBox.flyTo(
                                CameraOptions.Builder()
                                    .center(animation.first.center)
                                    .zoom(animation.first.zoom)
                                    .bearing(animation.first.bearing)
                                    .pitch(animation.first.pitch)
                                    .build(),
                                MapAnimationOptions.Builder().duration(animation.second).build()
                            )
                        }
                    }
                }
            }
            // Returning true marks the click as consumed by this listener.
            true
        })
    }

    /**
     * Adds the find-parking menu, tints the active-session icon with the toolbar accent colour and
     * routes item clicks to onMenuItemSelected.
     */
    override fun configureToolbar(toolbar: MaterialToolbar) {
        super.configureToolbar(toolbar)
        toolbar.inflateMenu(R.menu.menu_find_parking)

        val item = toolbar.menu.findItem(R.id.action_active_session_screen)
        val icon = item.icon
        icon?.let { it.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccentToolbar)) }

        toolbar.setOnMenuItemClickListener { item ->
            onMenuItemSelected(item)
        }
    }

    /**
     * Utility/Helper methods follow...
     */
    private fun onLocationUpdated(location: Location?) {
        // postValue is used because the location arrives in a Play services success listener. A
        // null last location is posted as is.
        findParkingViewModel.location.postValue(location)
    }

    /**
     * The active-session item logs an analytics event and switches pages. Any other item falls
     * back to the base fragment's option handling.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_active_session_screen) {
            analytics.logEvent("find_parking_parking_session_icon")
            (activity as PagerActivity).showPage(PagerActivity.Page.ACTIVE_SESSION)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters. The old highlight is cleared before flying, because the flight's icon
     * animation ends by writing the newly found feature into the same source.
     */
    private fun focusPoint(mapBox: MapboxMap, point: Point) {
        clearSelectedZoneSource(mapBox)
        flyToPoint(point, mapBox)
    }

    /**
     * With find parking unavailable, the button shows the error icon and location is left alone.
     * Otherwise it shows the normal icon and enableLocation runs, which may request permission,
     * show the services dialog or move to the current fix. In both cases the click listener is set
     * again.
     */
    private fun updateLocationButton(button: FloatingActionButton, findParkingEnabled: Boolean) {
        if (!findParkingEnabled) {
            myLocationFab?.let {
                it.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity as Context,
                        R.drawable.ic_location_error
                    )
                )
            }
        } else if (followingCamera || findParkingEnabled) {
            myLocationFab?.let {
                it.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity as Context,
                        R.drawable.ic_location
                    )
                )
            }
            mapView?.let { enableLocation(it) }
        }

        button.setOnClickListener {
            onLocationButtonClick(it)
        }
    }

    /**
     * A tap only calls enableLocation, so it re-runs the permission and services checks before
     * centring.
     */
    private fun onLocationButtonClick(view: View) {
        mapView?.let { mapView -> enableLocation(mapView) }
    }

    /**
     * Finds the toolbar inside the app bar and collapsing layout and sets its title. The toolbar
     * is bound only when the title string could be read.
     */
    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
            .findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)
            .findViewById<MaterialToolbar>(ViewIds.toolbar)
        val title = context?.resources?.getString(R.string.find_parking)
        toolbar.findViewById<TextView>(ViewIds.toolbarTitle).text = title
        title?.let {
            bindToolbar(toolbar, false, it, true)
        }
    }

    private fun setSearchHereVisible(visible: Boolean) {
        searchHereButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Replaces whatever is in the nearby-zones container, tagged FIND_PARKING_FRAGMENT, and
     * commits asynchronously. The screen-state change that follows reaches bottomSheetObserver,
     * which sets the half-expanded mode.
     */
    private fun showNearbyZonesSheet() {
        nearbyZonesFragment = NearbyZonesSheetFragment()
        nearbyZonesFragment?.let {
            val fm: FragmentManager = childFragmentManager
            val transaction: FragmentTransaction = fm.beginTransaction()
            transaction.replace(
                R.id.findParkingNearbyZonesFrameContainer,
                it,
                FIND_PARKING_FRAGMENT
            )
            transaction.commit()
        }
        findParkingViewModel.setScreenState(BottomSheetEvent.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    /**
     * Checks run in order. An explicit false for permission launches the request and stops; an
     * explicit false for services shows the settings dialog and stops; null values pass through
     * both checks. Then the 2D puck with the current-location image is switched on, and a single
     * high-accuracy fix is requested, whose result moves the camera in flyToLocation.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocation(view: MapView) {
        val context = context ?: return
        if (findParkingViewModel.permissionGranted.value == false) {
            permissionLauncher.launch(arrayOf(
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
            ))
            return
        }

        if (findParkingViewModel.servicesEnabled.value == false) {
            DialogHelper.showLocationServicesDialog(context)
            return
        }

        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_current_location)

        // Setup location puck
        val locationComponent = view.location
        locationComponent.enabled = true

        locationComponent.locationPuck = LocationPuck2D(bearingImage = drawable)

        // Get the current location and fly the camera to it.
        val source = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(
            PRIORITY_HIGH_ACCURACY, source.token
        ).addOnSuccessListener { location ->
            flyToLocation(view, location)
        }
    }

    /**
     * A null fix does nothing. Otherwise the camera flies to it at zoom 16 over 1000 ms, and the
     * view model receives the location both as its location value and through onUserLocation.
     */
    private fun flyToLocation(
        view: MapView,
        location: Location?
    ) {
        location ?: return
        val point = Point.fromLngLat(location.longitude, location.latitude)
        view.getMapboxMap().flyTo(
            CameraOptions.Builder()
                .center(point)
                .zoom(DEFAULT_ZOOM_LEVEL)
                .build(),
            MapAnimationOptions.Builder().duration(CAMERA_ANIMATION_SPEED).build()
        )
        findParkingViewModel.location.postValue(location)
        findParkingViewModel.onUserLocation(location)
    }

    /**
     * The center is moved south by getCameraLatOffset, so the point ends up above the middle of
     * the map. When the selected-zone layer exists, its icon bounce starts together with the
     * flight; once the bounce ends, queryZoneAt highlights the feature under the point.
     */
    private fun flyToPoint(point: Point, mapBox: MapboxMap) {
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(point.longitude(), point.latitude() - getCameraLatOffset(mapBox)))
            .build()
        mapBox.flyTo(cameraOptions, MapAnimationOptions.Builder().duration(CAMERA_ANIMATION_SPEED).build())

        val layer = mapBox.getStyle()?.getLayerAs<SymbolLayer>(SELECTED_ZONE_LAYER)
        layer?.let {
            animateSelectedZone(it, point, mapBox)
        }
    }

    /**
     * Reads the first zone or POI feature rendered at the point and writes it into the
     * selected-zone source, which the selected-zone layer draws. An empty result, a missing style
     * or a missing source changes nothing.
     */
    private fun queryZoneAt(mapBox: MapboxMap, point: Point) {
        val screenPoint = mapBox.pixelForCoordinate(point)
        mapBox.queryRenderedFeatures(
            RenderedQueryGeometry(screenPoint),
            RenderedQueryOptions(listOf(ZONE_LAYER, POI_LAYER), null)
        ) { featureExpected ->
            val features = featureExpected.value

            if (features != null && features.isNotEmpty()) {
                val style = mapBox.getStyle() ?: return@queryRenderedFeatures

                features.firstOrNull()?.let { feature ->
                    val zoneSource = style.getSourceAs<GeoJsonSource>(SELECTED_ZONE_SOURCE)
                    zoneSource?.feature(feature.feature)
                }
            }
        }
    }

    /**
     * Overwrites the selected-zone source's data, dropping whatever queryZoneAt put there. A
     * missing style or source makes this a no-op.
     */
    private fun clearSelectedZoneSource(mapBox: MapboxMap) {
        val style = mapBox.getStyle() ?: return
        val zoneSource =
            style.getSourceAs<GeoJsonSource>(SELECTED_ZONE_SOURCE) ?: return
        zoneSource.data("null")
    }

    /**
     * Bounces a layer's icon size from 0.01 to 0.12 over 1000 ms. Without point and map it only
     * grows the icons, as addZoneLayer and addPoiLayer use it; with both, it then highlights the
     * feature at the point.
     */
    private fun animateSelectedZone(
        layer: SymbolLayer,
        point: Point? = null,
        mapBox: MapboxMap? = null
    ) {
        iconAnimator.apply {
            setObjectValues(MIN_ICON_SIZE, MAX_ICON_SIZE)
            duration = ZONE_ANIMATION_SPEED
            interpolator = BounceInterpolator()
            addUpdateListener {
                updateIconSize(layer, it)
            }
            start()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                // The update and end listeners are detached so the next call on the shared
                // animator does not keep resizing this layer.
                override fun onAnimationEnd(animator: Animator) {
                    iconAnimator.removeAllUpdateListeners()
                    iconAnimator.removeListener(this)
                    if (mapBox != null && point != null) {
                        queryZoneAt(mapBox, point)
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            })
        }
    }

    /**
     * Access counts as granted if either fine or coarse location was granted. A permission missing
     * from the result map counts as denied.
     */
    private fun handlePermissionResult(result: Map<String, Boolean>) {
        val fineLocationGranted = result[ACCESS_FINE_LOCATION] ?: false
        if (!fineLocationGranted && result[ACCESS_COARSE_LOCATION] != true) {
            // We do NOT have permissions!
            findParkingViewModel.updatePermissionState(false, LocationCheckType.PERMISSION)
        } else {
            // We have permissions!
            findParkingViewModel.updatePermissionState(true, LocationCheckType.PERMISSION)
        }
    }

    /**
     * A camera state saved in the view model wins. Only without one does the view model centre the
     * map itself.
     */
    private fun restoreCamera(mapBox: MapboxMap) {
        findParkingViewModel.cameraState?.let {
            mapBox.setCamera(it.toCameraOptions())
        } ?: run {
            findParkingViewModel.centerMapOnLocation(mapBox)
        }
    }

    private fun setCameraFollowing(following: Boolean) {
        followingCamera = following
    }

    /**
     * Converts half of the view model's vertical offset from pixels into degrees of the
     * latitude span currently shown on the map.
     */
    private fun getCameraLatOffset(mapBox: MapboxMap): Double {
        // Example: a cameraIndex of 400 and a 1600-pixel-high map showing 0.02 degrees of latitude
        // give 200 / 1600 * 0.02 = 0.0025 degrees. A map height of zero gives an infinite or NaN
        // offset.
        val halfOffset = findParkingViewModel.cameraIndex / 2.0
        val bounds = mapBox.coordinateBoundsForCamera(mapBox.cameraState.toCameraOptions())
        return (halfOffset / mapBox.getSize().height * bounds.latitudeSpan())
    }

    /**
     * Starts empty. queryZoneAt fills it, and clearSelectedZoneSource empties it.
     */
    private fun addSelectedZoneSource(style: Style) {
        val zoneSource =
            GeoJsonSource.Builder(SELECTED_ZONE_SOURCE).build()
        style.addSource(zoneSource)
    }

    /**
     * Draws the single selected feature with SELECTED_ZONE_IMAGE at size 0.12, overlapping other
     * icons.
     */
    private fun addSelectedZoneLayer(style: Style) {
        context?.let { ctx ->
            val layer = symbolLayer(SELECTED_ZONE_LAYER, SELECTED_ZONE_SOURCE) {
                iconImage(SELECTED_ZONE_IMAGE)
                iconSize(0.12)
                iconAllowOverlap(true)
            }
            style.addLayer(layer)
        }
    }

    private fun addZoneLayer(style: Style) {
        context?.let {
            // Each zone picks its image by name from its icon property, so that name must match
            // one registered in addMapImages. The layer starts small and grows in through
            // animateSelectedZone.
            val layer = symbolLayer(ZONE_LAYER, ZONE_SOURCE) {
                iconImage(get("icon"))
                iconSize(0.12)
                iconAllowOverlap(true)
            }
            style.addLayer(layer)
            animateSelectedZone(layer)
        }
    }

    /**
     * Zones become GeoJSON features whose icon name comes from their occupancy level, or
     * UNKNOWN_ZONE when there is none. An existing source just receives the new collection;
     * otherwise a clustered source is added (clusters up to zoom 16, radius 50). An empty list
     * gives an empty collection.
     */
    private fun updateZoneSource(zones: List<Zone>, style: Style) {
        if (context == null) return

        val zoneSource = style.getSource(ZONE_SOURCE) as GeoJsonSource?
        val featureCollection = FeatureCollection.fromFeatures(
            zones.map { zone ->
                Feature.fromJson(
                    toGeoJsonItem(
                        zone, zone.occupancy?.occupancyLevel?.icon ?: UNKNOWN_ZONE
                    )
                )
            }
        )

        zoneSource?.let {
            // Update existing source.
            it.featureCollection(featureCollection)
        } ?: run {
            // Source does not exist.
            val source =
                GeoJsonSource.Builder(ZONE_SOURCE)
                    .featureCollection(featureCollection).cluster(true)
                    .clusterMaxZoom(16)
                    .clusterRadius(50L)
                    .lineMetrics(true)
                    .build()
            style.addSource(source)
        }
    }

    private fun addZoneClusterLayers(style: Style) {
        val context = context ?: return
        // Three bands are built from the descending starts 150, 20 and 0, with each band's upper
        // limit being the previous start. Band 0 is 150 or more, band 1 is 20 to 149, and band 2
        // is 0 to 19, so a cluster of 35 points matches only cluster-zone-1. The same bands are
        // built for POI clusters.
        val ranges = listOf(150L, 20L, 0L)

        ranges.forEachIndexed { index, segmentStart ->
            // Add a cluster layer for this count range.
            val layerId = "$ZONE_LAYER_LEVEL_PREFIX-$index"
            // Cluster icons use the SDF cluster image, which is why iconColor can tint them.
            val layer = symbolLayer(layerId, ZONE_SOURCE) {
                iconImage(CLUSTER_IMAGE)
                iconColor(ContextCompat.getColor(context, R.color.colorAccentToolbar))
                iconAllowOverlap(true)
            }
            val layerFilter: Expression = if (index == 0) {
                all {
                    has { literal("point_count") }
                    gte {
                        get("point_count")
                        literal(segmentStart)
                    }
                }
            } else {
                all {
                    has { literal("point_count") }
                    gte {
                        get("point_count")
                        literal(segmentStart)
                    }
                    lt {
                        get("point_count")
                        literal(ranges[index - 1])
                    }
                }
            }
            layer.filter(layerFilter)
            style.addLayer(layer)

            val poiLayerId = "$POI_LAYER_LEVEL_PREFIX-$index"
            val poiLayer = symbolLayer(poiLayerId, STATIC_POIS_SOURCE) {
                iconImage(CLUSTER_IMAGE)
                iconColor(ContextCompat.getColor(context, R.color.colorAccentToolbar))
                iconAllowOverlap(true)
            }
            val poiLayerFilter: Expression = if (index == 0) {
                all {
                    has { literal("point_count") }
                    gte {
                        get("point_count")
                        literal(segmentStart)
                    }
                }
            } else {
                all {
                    has { literal("point_count") }
                    gte {
                        get("point_count")
                        literal(segmentStart)
                    }
                    lt {
                        get("point_count")
                        literal(ranges[index - 1])
                    }
                }
            }
            poiLayer.filter(poiLayerFilter)
            style.addLayer(poiLayer)
        }
    }

    /**
     * These text layers are added after the cluster icon layers, so the counts draw on top of
     * them. The count comes from point_count_abbreviated, which clustered sources set on cluster
     * features.
     */
    private fun addClusterSymbolLayers(style: Style) {
        val zoneCountLayer = symbolLayer(ZONE_SIZE_LAYER, ZONE_SOURCE) {
            textField(get("point_count_abbreviated"))
            textSize(12.0)
            textColor(Color.WHITE)
            textAllowOverlap(true)
        }
        style.addLayer(zoneCountLayer)

        val poiCountLayer = symbolLayer(POI_SIZE_LAYER, STATIC_POIS_SOURCE) {
            textField(get("point_count_abbreviated"))
            textSize(12.0)
            textColor(Color.WHITE)
            textAllowOverlap(true)
        }

        style.addLayer(poiCountLayer)
    }

    /**
     * POIs use UNSELECTED_ZONE_IMAGE. Only when enabledFlag is exactly false is each icon tinted
     * with its color property, prefixed by '#'. Like zones, the icons grow in through
     * animateSelectedZone.
     */
    private fun addPoiLayer(style: Style) {
        val layer = symbolLayer(POI_LAYER, STATIC_POIS_SOURCE) {
            iconImage(UNSELECTED_ZONE_IMAGE)
            iconSize(0.12)
            if (findParkingViewModel.enabledFlag == false) {
                iconColor(Expression.concat(literal("#"), get("color")))
            }
        }
        style.addLayer(layer)
        animateSelectedZone(layer)
    }

    /**
     * Adds the view model's POI source only when one exists and the style has no source with that
     * id yet, so repeated refreshes do not add it twice.
     */
    private fun addPoiSource(style: Style) {
        val source = findParkingViewModel.geoJsonSource
        source ?: return
        val existingSource = style.getSource(STATIC_POIS_SOURCE)
        if (existingSource != null) { return }
        style.addSource(source)
    }

    /**
     * animatedValue is cast to Float. Any failure in the cast or the layer update is swallowed, so
     * the animation keeps running.
     */
    private fun updateIconSize(layer: SymbolLayer, animator: ValueAnimator) {
        try {
            val value = animator.animatedValue as Float
            layer.iconSize(value.toDouble())
        } catch (e: Exception) {
            // Ignore failures updating the icon size.
        }
    }

    /**
     * Reads the current zones, using an empty list when none have loaded, and waits for the style
     * through getStyle, so it can be called before the style has loaded. With no map it does
     * nothing.
     */
    private fun refreshZoneSource() {
        val mapBox = mapView?.getMapboxMap() ?: return
        val zones = findParkingViewModel.zonesResource.value?.data ?: emptyList()

        mapBox.getStyle { style ->
            onMapStyleReady(zones, style)
        }
    }

    /**
     * The main entry point for map source/layer/image initialization upon load.
     */
    private fun onMapStyleReady(mapZones: List<Zone>, style: Style) {
        // Images, sources and layers are created only on the first call for each map and style.
        // Later calls only replace source data, and add the POI source if it came late.
        if (!mapZonesLoaded) {
            mapZonesLoaded = true
            setupStyle(mapZones, style)
            // With find parking available, the first setup turns camera following back on and
            // refreshes the location button, which may enable location.
            if (findParkingViewModel.findParkingAvailable.value == true) {
                setCameraFollowing(true)
                myLocationFab?.let { button ->
                    updateLocationButton(button, true)
                }
            }
        } else {
            updateZoneSource(mapZones, style)
            addPoiSource(style)
        }
    }

    /**
     * Order matters. Images must exist before the layers that name them, and sources before the
     * layers that read them. Later layers draw above earlier ones, so POIs sit under zones, then
     * come the selected zone, the cluster icons and finally the cluster counts.
     */
    private fun setupStyle(mapZones: List<Zone>, style: Style) {
        addMapImages(style)
        addPoiSource(style)
        updateZoneSource(mapZones, style)
        addPoiLayer(style)
        addZoneLayer(style)
        addSelectedZoneSource(style)
        addSelectedZoneLayer(style)
        addZoneClusterLayers(style)
        addClusterSymbolLayers(style)
    }

    /**
     * Pushes the permission state, and whether the GPS provider is on, into the view model, then
     * reads findParkingAvailable. With no context it returns false and updates nothing.
     */
    private fun hasLocationAccess(): Boolean {
        val context = context ?: return false

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        findParkingViewModel.updatePermissionState(LocationPermissionChecker.hasLocationPermission(context), LocationCheckType.PERMISSION)
        findParkingViewModel.updatePermissionState(
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            LocationCheckType.SERVICES
        )
        return findParkingViewModel.findParkingAvailable.value == true
    }

    /**
     * Registers every image the layers name. Only the cluster image is added as SDF, which lets
     * addZoneClusterLayers tint it. enabledFlag true picks the charging-station drawable for the
     * selected image instead of the SDF zone image. Drawables that fail to load are skipped.
     */
    private fun addMapImages(style: Style) {
        val activity = activity as Context
        ContextCompat.getDrawable(activity, R.drawable.ic_ev_charging_station)?.let {
            style.addImage(UNSELECTED_ZONE_IMAGE, it.toBitmap(), false)
        }

        val selectedIcon = if (findParkingViewModel.enabledFlag == true) {
            R.drawable.ic_ev_charging_station
        } else {
            R.drawable.ic_zone_selected_sdf
        }

        ContextCompat.getDrawable(activity, selectedIcon)?.let {
            style.addImage(SELECTED_ZONE_IMAGE, it.toBitmap(), false)
        }

        ContextCompat.getDrawable(activity, R.drawable.ic_zone_cluster_sdf)?.let {
            style.addImage(CLUSTER_IMAGE, it.toBitmap(), true)
        }

        ContextCompat.getDrawable(activity, R.drawable.no_data)?.let {
            style.addImage(ICON_MAP_NOAVAILABILITY, it.toBitmap(), false)
        }
        ContextCompat.getDrawable(activity, R.drawable.high_availability)?.let {
            style.addImage(ICON_MAP_HIGHAVAILABILITY, it.toBitmap(), false)
        }
        ContextCompat.getDrawable(activity, R.drawable.med_availability)?.let {
            style.addImage(ICON_MAP_MEDIUMAVAILABILITY, it.toBitmap(), false)
        }
        ContextCompat.getDrawable(activity, R.drawable.low_availability)?.let {
            style.addImage(ICON_MAP_LOWAVAILABILITY, it.toBitmap(), false)
        }
    }

    companion object {
        private const val STATIC_POIS_SOURCE = "staticPOIs"
        private const val ZONE_SOURCE = "zones"
        private const val ZONE_LAYER = "zoneLayerId"
        private const val POI_LAYER = "poiLayerId"
        private const val SELECTED_ZONE_SOURCE = "selectedZoneSource"
        private const val SELECTED_ZONE_LAYER = "selectedZoneLayer"
        private const val ZONE_SIZE_LAYER = "zoneClusterSize"
        private const val POI_SIZE_LAYER = "poiClusterSize"
        private const val ZONE_LAYER_LEVEL_PREFIX = "cluster-zone"
        private const val POI_LAYER_LEVEL_PREFIX = "cluster-poi"
        private const val UNSELECTED_ZONE_IMAGE = "unselectedZone"
        private const val SELECTED_ZONE_IMAGE = "selectedZone"
        private const val CLUSTER_IMAGE = "cluster"
        /**
         * UNKNOWN_ZONE and ICON_MAP_NOAVAILABILITY share one value, so zones without occupancy
         * data use the no-availability image.
         */
        private const val UNKNOWN_ZONE = "noAvailabilityDataZone"
        private const val ICON_MAP_NOAVAILABILITY = "noAvailabilityDataZone"
        private const val ICON_MAP_HIGHAVAILABILITY = "highAvailabilityZone"
        private const val ICON_MAP_MEDIUMAVAILABILITY = "mediumAvailabilityZone"
        private const val ICON_MAP_LOWAVAILABILITY = "lowAvailabilityZone"
        private const val FIND_PARKING_FRAGMENT = "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
        /**
         * The icon bounce runs from MIN_ICON_SIZE to MAX_ICON_SIZE, and MAX_ICON_SIZE equals the
         * 0.12 that the layers set as their resting size. Both animation speeds are durations in
         * milliseconds.
         */
        private const val MIN_ICON_SIZE = 0.01f
        private const val MAX_ICON_SIZE = 0.12f
        private const val ZONE_ANIMATION_SPEED = 1000L
        private const val CAMERA_ANIMATION_SPEED = 1000L
        private const val DEFAULT_ZOOM_LEVEL = 16.0
    }
}
