/*
 * Drives the vehicle step of the session entry screen. renderVehicleState stops the loader, sends
 * the user to the map when there are no vehicles, and enters the vehicle scene for the selected
 * zone. When that scene's transition ends, the picker is filled and any vehicle id held in
 * fragment.pendingVehicle is applied. setVehicle is the shared path that writes the vehicle's name
 * into the input, tells the view model and shows the licence plate.
 */
package app.createsession

import android.view.ViewGroup
import android.widget.TextView
import app.resources.ViewIds
import app.session.ui.setupClickListeners
import app.session.ui.setupZoneInfo
import app.sessions.ui.showWithListener
import com.passportparking.mobile.parkwhiteplains.R
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import vehicle.util.displayName

object VehicleEntryHelper {

    fun selectPendingVehicle(fragment: EntryFragment) {
        applyPendingVehicle(fragment)
    }

    private fun applyPendingVehicle(fragment: EntryFragment) {
        // pendingVehicle holds an id, which is matched against the picker's items and then cleared
        // even when nothing matches, so it is applied at most once.
        val pendingVehicle = fragment.pendingVehicle.get() ?: return
        val picker = fragment.view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
        val vehicle = picker?.items?.firstOrNull { it.id == pendingVehicle }
        setVehicle(fragment, vehicle?.vehicle)
        fragment.pendingVehicle.set(null)
    }

    fun setVehicle(fragment: EntryFragment, vehicle: Vehicle?) {
        // A null vehicle, such as a pending id with no matching picker item, changes nothing.
        if (vehicle == null) {
            return
        }
        fragment.inputText?.setText(vehicle.displayName)
        fragment.viewModel.requestVehicleSelection(vehicle)
        fragment.showLicensePlate(vehicle.licensePlateNumber, true)
    }

    private fun enterVehicleScene(
        fragment: EntryFragment,
        state: CreateSessionViewModel.ViewState,
        zone: Zone
    ) {
        // The scene root must exist here for the scene to be entered.
        fragment.view?.findViewById<ViewGroup>(R.id.sceneRoot)!!.also {
            val activity = fragment.activity!!
            val scene = Scene.getSceneForLayout(it, R.layout.scene_enter_vehicle, activity)
            scene.setEnterAction { setZoneLabels(fragment, zone) }
            scene.showWithListener(activity, R.transition.transition_vehicle_scene, object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)
                    val picker = fragment.view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
                    picker?.updateVehicles(state.vehicles ?: emptyList())
                    picker?.listener = fragment.vehiclePickerListener
                    fragment.picker = picker
                    setupZoneInfo(fragment, state.selectedZone!!)
                    selectPendingVehicle(fragment)
                }
            })
            // These assignments run as soon as the transition starts, before onTransitionEnd fills
            // the picker and repeats the picker wiring.
            val picker = fragment.view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
            picker?.listener = fragment.vehiclePickerListener
            fragment.picker = picker
            // inputText points at the plate field here, so setVehicle writes the vehicle's display
            // name into it.
            fragment.inputText = fragment.view?.findViewById<TextView>(R.id.plateText)
        }
    }

    private fun setZoneLabels(fragment: EntryFragment, selectedZone: Zone) {
        // Labels are set only when the view model has no location, and here the zone's name is
        // used with no fallback label.
        if (!fragment.viewModel.hasLocation()) {
            fragment.view?.findViewById<TextView>(R.id.zoneText)?.text = selectedZone.number
            fragment.view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = selectedZone.name
        }
    }

    fun renderVehicleState(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
        fragment.view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.requestStop()
        // Without vehicles this navigates to the map, centred on the zone when it has a location.
        // There is no return, so the vehicle scene below is still entered when a zone is
        // selected.
        if (state.vehicles.isNullOrEmpty()) {
            val selectedZone = state.selectedZone
            val location = selectedZone?.location
            if (selectedZone != null && location != null) {
                fragment.mainNavigation.navigateToMap(fragment.router, location)
            } else {
                fragment.mainNavigation.navigateToMap(fragment.router)
            }
        }
        // Without a selected zone neither the scene nor the pending vehicle is applied, but the
        // click listeners are still set up.
        state.selectedZone?.let { enterVehicleScene(fragment, state, it) }
        setupClickListeners(fragment)
    }
}
