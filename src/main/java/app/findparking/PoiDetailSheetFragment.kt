/*
 * Shows the selected map feature in a hideable bottom sheet with its details, a directions button
 * and an optional external booking link. The feature arrives from selectedFeatureLive and is bound
 * into the views. Values from zoomLevel are applied as the sheet's state. Both paths recompute
 * cameraIndex from the content view's measured size. When the sheet is hidden, by closing or by
 * dragging, the nearby-zones sheet may be requested and the tagged detail child fragment is
 * removed. A one-shot layout listener sets the peek height from the header once the views have
 * been measured.
 */
package app.findparking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.payment2.BaseToolbarController
import app.resources.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import java.util.Locale
import javax.inject.Inject
import map.legend.MapLegendPinAdapter
import app.navigation.MainNavigationEventHandler

class PoiDetailSheetFragment : BaseToolbarController() {

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var findParkingViewModel: FindParkingViewModel

    private lateinit var mapLegendPinsAdapter: MapLegendPinAdapter

    /**
     * Set in setupBottomSheet during onViewCreated. The zoomLevel observer added in
     * onActivityCreated reads it and relies on that order.
     */
    lateinit var behavior: BottomSheetBehavior<*>

    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            // Only a transition to hidden is handled. The nearby-zones sheet is requested again
            // only when the flag passed by getFindParkingEnabled is true.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    findParkingViewModel.getFindParkingEnabled { hasNearbyItems ->
                        if (hasNearbyItems) {
                            findParkingViewModel.setScreenState(
                                FindParkingViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                        }
                        // This runs whether or not nearby items exist. The removal is skipped when
                        // no child fragment carries the tag.
                        val ft = childFragmentManager.beginTransaction()
                        val poiDetailBottomSheetFragment =
                            childFragmentManager.findFragmentByTag(POI_DETAIL_BOTTOM_SHEET_FRAGMENT)
                        poiDetailBottomSheetFragment?.let {
                            ft.remove(it).commit()
                        }
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedViewState: Bundle?
    ): View? = inflater.inflate(
        R.layout.view_poi_detail_bottom_sheet,
        container,
        false
    )

    override fun onViewCreated(view: View, savedViewState: Bundle?) {
        super.onViewCreated(view, savedViewState)
        setupBottomSheet(view)
        findParkingViewModel.selectedFeatureLive.reObserve(
            this,
            featureObserver
        )
        // heightObserver writes zoomLevel values straight into behavior.state, so 6 is applied as
        // BottomSheetBehavior's half-expanded state constant.
        findParkingViewModel.setZoomLevel(6)
        // Calls the observer directly with the current value, so a feature that is already
        // selected is bound right away.
        featureObserver.onChanged(findParkingViewModel.selectedFeatureLive.value)

        setupLegend(view)
    }

    private fun isGoogleMapsInstalled(): Boolean {
        return try {
            // A missing package throws NameNotFoundException, which maps to false. A null activity
            // or package manager also gives false through the null comparison.
            activity?.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isWazeInstalled(): Boolean {
        return try {
            activity?.packageManager?.getApplicationInfo("com.waze", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private val heightObserver = Observer { height: Int? -> onSheetHeightChanged(height) }

    /**
     * The incoming value is treated as a sheet state. A value that matches the current state is
     * ignored; otherwise the state changes and cameraIndex is recomputed.
     */
    private fun onSheetHeightChanged(height: Int?) {
        if (height == null) return
        if (height != behavior.state) {
            behavior.state = height
            view?.let {
                newCalculateCameraIndexDistance(it)
            }
        }
    }

    private val featureObserver = Observer { feature: Feature? ->
        onFeatureChanged(feature)
    }

    private fun onFeatureChanged(feature: Feature?) {
        val view = view
        // A cleared selection, or a call after the view is gone, leaves the views as they were
        // last bound.
        if (feature != null && view != null) {
            newCalculateCameraIndexDistance(view)
            bindFeature(feature, view)
        }
    }

    private fun newCalculateCameraIndexDistance(view: View) {
        // The content's height minus its top offset. For example, content 1200 px tall at top 400
        // gives a cameraIndex of 800.
        findParkingViewModel.cameraIndex =
            view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).height -
                view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent).top
    }

    private fun addLayoutListener(view: View) {
        view.viewTreeObserver
            .addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself on its first call, so the peek height comes
                        // from the first completed layout and later layouts do not reset it.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // Peek height equals the header height, so a collapsed sheet shows only
                        // the header.
                        behavior.peekHeight =
                            view.findViewById<ConstraintLayout>(ViewIds.poiDetailsHeader).height
                        newCalculateCameraIndexDistance(view)
                    }
                }
            )
    }

    private fun bindPoiButtons(feature: Feature, view: View) {
        view.findViewById<AlphaButton>(ViewIds.poiDirectionsButton)
            ?.setOnClickListener { onDirectionsClicked(feature) }
        view.findViewById<ImageView>(ViewIds.poiCloseButton)
            ?.setOnClickListener { onCloseClicked() }
    }

    private fun onDirectionsClicked(feature: Feature) {
        openDirections(feature)
    }

    private fun onCloseClicked() {
        // Resets cameraIndex, then sends zoom level 5, which heightObserver applies as the hidden
        // state. It also sets the view model's sheet mode to half-expanded. Finally it hides this
        // sheet directly, which triggers the hidden-state handling in bottomSheetCallback.
        findParkingViewModel.cameraIndex = 0
        findParkingViewModel.setZoomLevel(5)
        findParkingViewModel.setBottomSheetMode(BottomSheetBehavior.STATE_HALF_EXPANDED)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        findParkingViewModel.zoomLevel.observe(
            this,
            heightObserver
        )
    }

    private fun setupBottomSheet(view: View) {
        behavior = BottomSheetBehavior.from(view.findViewById<ConstraintLayout>(ViewIds.poiDetailsBottomSheetContent))
        behavior.isHideable = true
        behavior.isFitToContents = false
        behavior.halfExpandedRatio = .385f
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        behavior.addBottomSheetCallback(bottomSheetCallback)
        // Registered during setup, before any feature is bound, so the peek height follows the
        // header's first measured size.
        addLayoutListener(view)
    }

    private fun setupLegend(view: View) {
        // With no nearby items, the legend is INVISIBLE, so it keeps its space. The adapter is
        // then never created.
        if (findParkingViewModel.nearbyItems.isEmpty()) {
            view.findViewById<RelativeLayout>(R.id.legend).visibility = View.INVISIBLE
            return
        }
        mapLegendPinsAdapter = MapLegendPinAdapter()
        view.findViewById<EmptyViewRecyclerView>(ViewIds.mapLegendList).run {
            layoutManager = LinearLayoutManager(this.context)
            adapter = mapLegendPinsAdapter
        }
        mapLegendPinsAdapter.setPins(findParkingViewModel.nearbyItems)
    }

    /**
     * Fills the name, address and spaces views from the feature's properties and sets up the
     * booking button from the link. It wires directions and close, and for point geometries it
     * recenters the map on the feature.
     */
    private fun bindFeature(feature: Feature, view: View) {
        val canBook = !feature.getStringProperty("link").isNullOrEmpty()
        // Bookable features start with the button visible and the progress bar hidden; all others
        // hide both. The button is then set to GONE, and only a non-empty link makes it visible
        // again.
        setLoadingState(if (canBook) View.VISIBLE else View.INVISIBLE, View.INVISIBLE)

        with(view) {
            findViewById<TextView>(ViewIds.poiNameText)?.text = feature.getStringProperty("name")
            findViewById<TextView>(ViewIds.poiAddressText)?.text =
                feature.getStringProperty("address")
            findViewById<TextView>(ViewIds.poiSpacesText)?.text =
                feature.getNumberProperty("spaces").toString()

            findViewById<AlphaButton>(ViewIds.poiBookButton)?.visibility = View.GONE
        }
        val link = feature.getStringProperty("link")
        if (!link.isNullOrEmpty()) {
            val language = Locale.getDefault().language
            // Looks up the title for the device language in a JSON object keyed by language code.
            // For example, language "de" with only an "en" key makes get return null. The
            // resulting exception, like a missing or non-object property, is caught as a
            // RuntimeException and falls back to the visit string.
            val buttonText: String = try {
                feature.getProperty("link_title").asJsonObject.get(language).asString
            } catch (ex: RuntimeException) {
                getString(R.string.visit)
            }

            view.findViewById<AlphaButton>(ViewIds.poiBookButton)?.text = buttonText
            view.findViewById<AlphaButton>(ViewIds.poiBookButton)
                ?.setOnClickListener { onBookClicked(link, it) }
            view.findViewById<AlphaButton>(ViewIds.poiBookButton)?.visibility = View.VISIBLE
        }
        bindPoiButtons(feature, view)

        (feature.geometry() as? Point)?.let { point ->
            findParkingViewModel.mapCenter.value =
                Point.fromLngLat(point.longitude(), point.latitude())
        }
    }

    private fun onBookClicked(link: String, view: View) {
        // Logs the link with the event before the link is opened outside the app.
        analytics.logEvent(
            "Book and Pay",
            bundleOf(Pair("Link", link))
        )
        openUrl(link)
    }

    private fun openDirections(feature: Feature) {
        // Features without a point geometry produce no directions.
        val point: Point = feature.geometry() as? Point ?: return
        val gmmIntentUri = Uri.parse(
            "geo:" + point.latitude()
                .toString() + "," + point.longitude()
        )
        val gmmIntentUri2 = Uri.parse(
            "geo:0,0?q=" + point.latitude()
                .toString() + "," + point.longitude()
                .toString() + "(" + feature.getStringProperty("title") + ")"
        )
        val gmmIntentUri3 = Uri.parse(
            "geo:" + point.latitude()
                .toString() + "," + point.longitude()
        )
        // Waze is preferred over Google Maps, and each gets a geo URI with the coordinates. For a
        // point at 10.5, 20.25, Google Maps receives "geo:0,0?q=10.5,20.25(title)". With neither
        // app installed, any app handling geo URIs may take the plain coordinates URI.
        val intent = when {
            isWazeInstalled() -> Intent(Intent.ACTION_VIEW, gmmIntentUri3).setPackage("com.waze")
            isGoogleMapsInstalled() -> Intent(
                Intent.ACTION_VIEW,
                gmmIntentUri2
            )
                .setPackage("com.google.android.apps.maps")
            else -> Intent(Intent.ACTION_VIEW, gmmIntentUri)
        }
        // The intent starts only when some activity resolves it; otherwise the tap does nothing.
        activity?.let {
            if (it.packageManager != null && intent.resolveActivity(
                    it.packageManager
                ) != null
            ) {
                startActivity(intent)
            }
        }
    }

    private fun setLoadingState(buttonVisibility: Int, progressBarVisibility: Int) {
        val button = view?.findViewById<AlphaButton>(ViewIds.poiBookButton)
        button?.visibility = buttonVisibility
        val progressBar = view?.findViewById<ProgressBar>(ViewIds.poiBookProgress)
        progressBar?.visibility = progressBarVisibility
    }

    private fun openUrl(url: String) {
        // An ActivityNotFoundException, such as when no app handles the link's scheme, shows the
        // server error instead.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            showServerError()
        }
    }

    companion object {
        /**
         * Tag used to find the detail child fragment so it can be removed when the sheet is
         * hidden.
         */
        const val POI_DETAIL_BOTTOM_SHEET_FRAGMENT =
            "POI_DETAIL_BOTTOM_SHEET_FRAGMENT"
    }
}
