/*
 * Shows the selected parking zone in a bottom sheet and keeps the sheet, the map camera and the
 * shared FindParkingViewModel in step. In onViewCreated the sheet is set up half-expanded, and
 * each selected zone from selectedZoneLive binds its title, name and distance. Then the zone is
 * fetched again by id, and that result binds its open or closed status, the park button and the
 * info text. The park button and the progress bar swap visibility while the fetch runs. The view
 * model's zoneIndex moves the sheet between states, and the sheet's offset is written back as
 * cameraIndex. Hiding the sheet returns the screen to the nearby-zones state.
 */
package app.findparking

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.helpers.DialogHelper
import app.helpers.ErrorDialogs
import app.navigation.MainNavigationEventHandler
import app.payment2.BaseToolbarController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Point
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import map.legend.MapLegendPinAdapter
import javax.inject.Inject

class ZoneDetailBottomSheetFragment : BaseToolbarController() {

    @Inject lateinit var findParkingViewModel: FindParkingViewModel

    private lateinit var mapLegendPinsAdapter: MapLegendPinAdapter


    lateinit var behavior: BottomSheetBehavior<*>

    @Inject lateinit var mapController: MainNavigationEventHandler


    /**
     * A missing package makes getApplicationInfo throw NameNotFoundException, which is read as
     * "not installed"; a detached fragment (null activity) also yields false.
     */
    private fun isGoogleMapsInstalled(): Boolean {
        return try {
            val info = activity?.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0 )
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isWazeInstalled(): Boolean {
        return try {
            val info = activity?.packageManager?.getApplicationInfo("com.waze", 0 )
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed from onCreate so the sheet state follows the view model; the observer reads
        // behavior, which is set only in setupBottomSheet.
        findParkingViewModel.zoneIndex.observe(this,sheetStateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_zone_detail_bottom_sheet, container, false)
    }

    override fun onDestroyView() {
        view?.let {
            // Looks up the behavior from the current view again so the callback added in
            // setupBottomSheet is removed from the same sheet before the view goes away.
            behavior = BottomSheetBehavior.from(it.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout))
            behavior.removeBottomSheetCallback(bottomSheetCallback)
        }
        super.onDestroyView()
    }

    private fun startParkingSession(zone: Zone) {
        setLoadingState(View.VISIBLE, View.INVISIBLE)
        // Both must hold: parking enabled and occupancy reporting open == true; a null occupancy
        // counts as closed here even if zone.isOpen is true.
        if(zone.settings.parkingEnabled && zone.occupancy?.open == true){
            // The zone travels to the session screen as a Gson JSON string, so the receiver must
            // parse it back into a Zone.
            startActivity(Intent(activity, ControllerActivity::class.java)
                .putExtra(
                    "CONTROLLER_KEY",
                    ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER
                )
                .putExtra(
                    "SELECTED_ZONE_FROM_FIND_PARKING",
                    GsonBuilder().create().toJson(zone)
                )
            )
        } else {
            this.showErrorMessage(R.string.error_zone_closed_find_parking)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet(view)
        findParkingViewModel.selectedZoneLive.reObserve(this,zoneDetailObserver)
        // Order matters: the observer is attached first, then the sheet index is set, then the
        // current zone is bound at once, without waiting for the next emission.
        findParkingViewModel.setZoneIndex(BottomSheetBehavior.STATE_HALF_EXPANDED)
        zoneDetailObserver.onChanged(findParkingViewModel.selectedZoneLive.value)
        setupLegend(view)
    }

    private fun setupBottomSheet(view: View) {
        behavior = BottomSheetBehavior.from(view.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout))
        behavior.apply {
            isHideable = true
            isFitToContents = false
            // Half-expanded height is this fraction of the parent, e.g. 0.385 × 2000 px parent =
            // 770 px.
            halfExpandedRatio = 0.385F
            state = BottomSheetBehavior.STATE_HALF_EXPANDED
            addBottomSheetCallback(bottomSheetCallback)
        }
        observeLayout(view)
    }

    private fun observeLayout(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Removed first so the measurement runs only once, after the first layout pass,
                // when the heights are real.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                behavior.peekHeight = view.findViewById<ConstraintLayout>(R.id.peek_layout).height
                // cameraIndex is the visible sheet offset, root height minus root top, e.g. 1200 −
                // 800 = 400 px; the same formula is repeated in both observers.
                findParkingViewModel.cameraIndex = (view.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).height - view.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).top)
            }
        })
    }

    private fun setupLegend(parent: View) {
        // With no nearby items the legend is made invisible, not GONE, so it still takes up its
        // space in the layout.
        if(findParkingViewModel.nearbyItems.isEmpty()){
            parent.findViewById<RelativeLayout>(R.id.legend).visibility = View.INVISIBLE
        } else {
            mapLegendPinsAdapter = MapLegendPinAdapter()
            val legendRecyclerView = parent.findViewById<EmptyViewRecyclerView>(R.id.map_pins_parent_recycler_view)
            legendRecyclerView.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = mapLegendPinsAdapter
            }
            mapLegendPinsAdapter.setPins(findParkingViewModel.nearbyItems)
        }
    }


    private fun bindZoneDetails(zone: Zone, parent: View) {
        // Hides the park button and shows progress until zoneObserver receives the refetched zone.
        setLoadingState(View.INVISIBLE, View.VISIBLE)
        val pre = findParkingViewModel.getCityName(activity!!)
        // Joins city and number with one space, e.g. city "X" and number 12 give "X 12".
        val zoneTitle =  pre.plus(" ").plus(zone.number)
        parent.findViewById<TextView>(R.id.zone_label)?.text = zoneTitle
        parent.findViewById<TextView>(R.id.zone_name)?.text = zone.name
        // Distance is shown only when find-parking is available and the distance is not exactly
        // 0.0f; otherwise the text is cleared.
        parent.findViewById<TextView>(R.id.zone_distance)?.text = if(findParkingViewModel.findParkingAvailable.value == true && zone.distance != 0.0f){
            findParkingViewModel.formatDistance(activity!!, zone.distance)
        } else {
            ""
        }
        // Occupancy text is cleared here and filled in later by bindZoneStatus from the refetched
        // zone.
        parent.findViewById<TextView>(R.id.zone_occupancy)?.text = ""
        if(!findParkingViewModel.searchActive){
            parent.findViewById<TextView>(R.id.see_nearby_button).visibility = View.GONE
            parent.findViewById<TextView>(R.id.zone_occupancy).visibility = View.GONE
        }
        bindZoneActions(zone, parent)
        findParkingViewModel.mapCenter.value = Point.fromLngLat(zone.location.lng, zone.location.lat)
    }

    private fun bindZoneActions(zone: Zone, parent: View) {
        parent.findViewById<AlphaButton>(R.id.navigateToButton)?.setOnClickListener {
            openNavigation(zone)
        }
        parent.findViewById<ImageView>(R.id.close_b_sheet_view)?.setOnClickListener {
            // Closing resets cameraIndex to 0 and reports the hidden state; the hidden state also
            // fires onStateChanged in bottomSheetCallback.
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            findParkingViewModel.cameraIndex = 0
            findParkingViewModel.setZoneIndex(BottomSheetBehavior.STATE_HIDDEN)
            findParkingViewModel.setBottomSheetMode(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }
    }

    private fun openNavigation(zone: Zone) {
        val gmmIntentUri = Uri.parse("geo:${zone.location.lat},${zone.location.lng}")

        val googleIntentUri = Uri.parse("geo:0,0?q=${zone.location.lat},${zone.location.lng}(${zone.name})")

        val wazeIntentUri = Uri.parse("geo:${zone.location.lat},${zone.location.lng}")

        // Checked in order: the Waze package first, then Google Maps with a labeled query
        // "geo:0,0?q=lat,lng(name)", else any app that handles a plain geo URI.
        val mapIntent = when{
            isWazeInstalled() -> Intent(Intent.ACTION_VIEW, wazeIntentUri).setPackage("com.waze")
            isGoogleMapsInstalled() -> Intent(Intent.ACTION_VIEW, googleIntentUri).setPackage("com.google.android.apps.maps")
            else -> Intent(Intent.ACTION_VIEW, gmmIntentUri)
        }

        // When no installed activity resolves the intent, nothing is started, so startActivity
        // cannot throw ActivityNotFoundException here.
        activity?.let { mapIntent.resolveActivity(it.packageManager)?.let {
            startActivity(mapIntent)
        } }
    }

    private fun bindZoneStatus(zone: Zone){
        val closed = resources.getString(R.string.closed)

        val open = resources.getString(R.string.open)

        // Open if occupancy says open or the zone's own flag is set; a null occupancy falls back
        // to zone.isOpen alone.
        val isOpen = zone.occupancy?.open.let { it == true } || zone.isOpen

        var (text, color) = if(isOpen.not()){
            closed to R.color.error
        } else {
            open to R.color.success
        }

        // Disabled parking overrides the open state: it shows "closed" and hides both button and
        // progress, and no park click handler is set.
        if(!zone.settings.parkingEnabled) {
            text = closed
            color = R.color.error
            setLoadingState(View.INVISIBLE, View.INVISIBLE)
        } else {
            view?.findViewById<MaterialButton>(R.id.park_button)?.setOnClickListener {
                // Parking starts only through DialogHelper.confirmAndRun, which is also given the
                // view model's mapLoaded value.
                DialogHelper.confirmAndRun(
                    activity!!,
                    findParkingViewModel.mapLoaded
                ) { startParkingSession(zone) }
            }

        }

        view?.findViewById<TextView>(R.id.zone_occupancy)?.text = text
        view?.findViewById<TextView>(R.id.zone_occupancy)?.setTextColor(
            ContextCompat.getColor(activity!!, color))
    }

    private val zoneObserver = Observer<Resource<Zone>> {
        when(it.status){
            Status.SUCCESS -> {
                // The button is restored before bindZoneStatus runs, so a zone with parking
                // disabled can still hide it again afterwards.
                setLoadingState(View.VISIBLE, View.INVISIBLE)
                it.data?.let { zone ->
                    bindZoneStatus(zone)
                    view?.let{
                        it.findViewById<TextView>(R.id.zone_info)?.let {
                            it.movementMethod = LinkMovementMethod.getInstance()
                            // Zone info is rendered as HTML with clickable links; a null info uses
                            // the no_zone_info string.
                            it.text = ErrorDialogs.fromHtml(zone.info ?: resources.getString(R.string.no_zone_info)
                            )
                        }
                    }
                    // Returns a non-null value from let so the elvis fallback runs only when data
                    // is null.
                    Unit
                } ?: showServerError()
            }
            Status.ERROR -> {
                setLoadingState(View.VISIBLE, View.INVISIBLE)
                showServerError()
            }
            else -> { }

        }
    }

    private val sheetStateObserver = Observer<Int?> {
        it?.let {
            // Only a differing state is applied, so a value that matches the current sheet state
            // causes no new state change and no camera update.
            if (it != behavior.state) {
                behavior.state = it
                view?.apply {
                    findParkingViewModel.cameraIndex = (findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).height - findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).top)
                }
            }
        }
    }

    private val zoneDetailObserver: Observer<Zone?> = Observer<Zone?> { zone ->
        view?.let {
            // A null zone binds nothing, so the sheet keeps the last bound details.
            if ( zone != null) {
                findParkingViewModel.cameraIndex = (it.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).height - it.findViewById<ConstraintLayout>(R.id.zone_bottom_sheet_root_layout).top)
                bindZoneDetails(zone, it)


                // Each selected zone starts a fetch by id whose Resource result goes to
                // zoneObserver for the status and info.
                findParkingViewModel.getZoneById(zone.id).reObserve(this, zoneObserver)
            }
        }
    }

    /**
     * Takes View visibility constants, e.g. (VISIBLE, INVISIBLE) shows the park button and hides
     * progress.
     */
    private fun setLoadingState(showButton: Int, showProgress: Int){
        view?.findViewById<MaterialButton>(R.id.park_button)?.visibility = showButton
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = showProgress
    }

    private val bottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            // Listen to state change
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the hidden state acts: the screen switches to nearby zones, and this
                // fragment's child manager removes any fragment under the zone-detail tag.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    findParkingViewModel.setScreenState(FindParkingViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                    val transaction = childFragmentManager.beginTransaction()
                    val zoneDetailFragment = childFragmentManager.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
                    zoneDetailFragment?.let { transaction.remove(it).commit() }

                }
            }
        }

    companion object {

    }
}
