/*
 * Hosts the nearby-zones bottom sheet and keeps its BottomSheetBehavior in step with
 * FindParkingViewModel in both directions. Sheet movements reach the view model through the sheet
 * callback, which writes bottomSheetMode. Changes to bottomSheetMode, searchZoom and filterVisible
 * are pushed back into the behavior's state, peek height and hideability. Every handler
 * dereferences the lateinit behavior, which is safe only because the fragment lifecycle runs
 * onViewCreated before onActivityCreated registers the observers. The sheet starts hidden and is
 * filled and half-expanded only once find parking is reported as enabled.
 */
package app.findparking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import app.payment2.BaseToolbarController
import app.resources.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.parkwhiteplains.R
import javax.inject.Inject
import app.navigation.MainNavigationEventHandler
import sheet.SheetStateEvents

class NearbyZonesSheetFragment : BaseToolbarController() {

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var findParkingViewModel: FindParkingViewModel

    /**
     * Assigned in onViewCreated. Every observer handler and the sheet callback read it, so none of
     * them may run before the view exists.
     */
    lateinit var behavior: BottomSheetBehavior<*>

    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val currentState = findParkingViewModel.bottomSheetMode.value
                // The value is written only when it differs, so a state the view model already
                // holds does not trigger an extra emission back through stateObserver.
                if (currentState == null || currentState != newState) {
                    findParkingViewModel.bottomSheetMode.value = newState
                }

                // Every other state, including expanded, collapsed, dragging and settling, is
                // reported as having left the half-expanded position.
                if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    hideKeyboard()
                } else {
                    SheetStateEvents.onLeftHalfExpanded()
                }
            }
        }

    private val stateObserver = Observer { state: Int? ->
        onSheetStateChanged(
            state
        )
    }

    private val hideableObserver = Observer { hideable: Boolean? ->
        onHideableChanged(
            hideable!!
        )
    }

    /**
     * Bound to searchZoom, so each value emitted there is applied directly as the sheet's peek
     * height in pixels.
     */
    private val peekHeightObserver = Observer { peekHeight: Int ->
        onPeekHeightChanged(
            peekHeight
        )
    }

    private fun onPeekHeightChanged(peekHeight: Int) {
        behavior.peekHeight = peekHeight
    }

    private fun onHideableChanged(hideable: Boolean) {
        behavior.isHideable = hideable
    }

    private fun onSheetStateChanged(state: Int?) {
        // A null mode, or one the sheet already has, is ignored. Together with the check in
        // onStateChanged, this stops the two-way sync from bouncing values back and forth.
        if (state == null || state == behavior.state) return
        behavior.state = state
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment itself, not its view, is the lifecycle owner, so these observers stay
        // registered until the fragment is destroyed.
        findParkingViewModel.bottomSheetMode.observe(
            this,
            stateObserver
        )
        findParkingViewModel.searchZoom.observe(
            this,
            peekHeightObserver
        )
        findParkingViewModel.filterVisible.observe(
            this,
            hideableObserver
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedViewState: Bundle?
    ): View = inflater.inflate(
        R.layout.view_nearby_zones_bottom_sheet,
        container,
        false
    )

    override fun onViewCreated(
        view: View,
        savedViewState: Bundle?
    ) {
        super.onViewCreated(view, savedViewState)
        // Tells the view model that the container view exists before the sheet behavior is
        // configured.
        findParkingViewModel.setScreenState(
            FindParkingViewModel.ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED)

        behavior =
            BottomSheetBehavior.from(view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContainer))
        behavior.isHideable = true
        behavior.isFitToContents = false
        // With fitToContents off, the half-expanded position is 38.5% of the parent's height. For
        // example, a 2000 px tall parent gives about 770 px.
        behavior.halfExpandedRatio = .385f
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        behavior.addBottomSheetCallback(bottomSheetCallback)

        // The sheet starts hidden. When find parking is enabled, the nearby-zones content is shown
        // in the child fragment manager and the sheet is half-expanded.
        findParkingViewModel.getFindParkingEnabled {
            if (!it) return@getFindParkingEnabled
            val nearbyZoneSheetFragment = view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContent)
            mainNavigationEventHandler.showNearbyZones(childFragmentManager, nearbyZoneSheetFragment)
            behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }
}
