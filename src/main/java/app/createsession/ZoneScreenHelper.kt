/*
 * Chooses which scene the zone step shows and drives the device-location lookup that feeds the
 * view model. renderZoneState starts the loader and resets the screen. Once zones are not loading,
 * it enters either the enter-zone scene (no location yet) or the preload scene. It then restores a
 * zone passed in the fragment arguments or asks for suggestions. The location lookup runs
 * asynchronously: it tries the last known location first, then a fresh fix when that is null, and
 * each successful result ends in applyLocation, which updates the picker and the view model's
 * location state.
 */
package app.createsession

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.passportparking.mobile.parkwhiteplains.R
import app.resources.ViewIds
import app.sessions.ui.enterScene
import androidx.transition.Scene
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import permissions.LocationPermissionChecker

/**
 * The enter action runs when the scene is entered, after its layout is in place, so the title
 * lookup in updateEnterZoneText finds the newly shown view.
 */
private fun showEnterZoneScene(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    val root: View? = fragment.view
    val sceneRoot: ViewGroup = root!!.findViewById(R.id.sceneRoot)
    val activity: Activity = fragment.activity!!
    val scene: Scene = Scene.getSceneForLayout(sceneRoot, R.layout.scene_enter_zone, activity)
    scene.setEnterAction {
        updateEnterZoneText(fragment)
    }
    scene.enterScene(fragment.activity, null)
}

/**
 * Starts the loader and sets the title to the select-zone text with the view model's location
 * label. With no activity, the title gets null text.
 */
private fun updateEnterZoneText(fragment: EntryFragment) {
    val root: View? = fragment.view
    val loader: LoaderBar? = root?.findViewById(ViewIds.loaderBar)
    loader?.startLoader()
    val titleRoot: View? = fragment.view
    fragment.zoneTitle = titleRoot?.findViewById<TextView>(R.id.zoneTitleTextView)
    val title: TextView? = fragment.zoneTitle
    val label: String? = if (title != null) {
        val ctx: Context? = fragment.activity
        if (ctx != null) ctx.getString(R.string.select_zone, fragment.viewModel.getLocationLabel(ctx)) else null
    } else {
        null
    }
    title?.setText(label)
}

private fun showPreloadScene(fragment: EntryFragment) {
    val root: View? = fragment.view
    val rootGroup: ViewGroup = root!!.findViewById(R.id.sceneRoot)
    val act: Activity = fragment.activity!!
    val scene: Scene = Scene.getSceneForLayout(rootGroup, R.layout.scene_single_preload_view, act)
    scene.setEnterAction {
        hideSingleZoneLoader(fragment)
    }
    scene.enterScene(fragment.activity, null)
    // After entering, the view model's location state is cleared. restoreSelectedZone then starts
    // a new lookup whose result sets it again through applyLocation.
    fragment.viewModel.clearLocationState()
}

private fun hideSingleZoneLoader(fragment: EntryFragment) {
    val root: View? = fragment.view
    val loader: LoaderBar? = root?.findViewById(ViewIds.loaderBar)
    loader?.requestStop()
}

private fun requestLocation(fragment: EntryFragment) {
    // Requires an attached activity to build the fused location client.
    val ctx: Activity = fragment.activity!!
    val locClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx)
    fetchLocation(fragment, locClient)
}

/**
 * Called with null when permission is missing or no current fix is returned. That turns the
 * picker's location flag off while still recording the null state in the view model.
 */
fun applyLocation(fragment: EntryFragment, loc: Location?) {
    val root: View? = fragment.view
    val picker: ZonePicker? = root?.findViewById(ViewIds.zonePicker)
    picker?.locationEnabled = loc != null
    fragment.viewModel.setLocationState(loc)

    val sel: CharSequence? = fragment.requireArguments().getString("SELECTED_ZONE_FROM_FIND_PARKING")
    // The location is adopted only when it is non-null and either the view model has none yet or
    // no zone was passed in. Example: with a passed zone and an existing location, the existing
    // location is kept. An empty passed string counts as none.
    if (loc != null && (!fragment.viewModel.hasLocation() || sel == null || sel.isEmpty())) {
        fragment.viewModel.setLocation(loc)
    }
}

@SuppressLint("MissingPermission")
private fun fetchLocation(fragment: EntryFragment, locClient: FusedLocationProviderClient) {
    // With no context, nothing is applied and the picker keeps its previous state. Only success
    // listeners are attached, so a failed task also applies nothing.
    val ctx: Context? = fragment.context
    if (ctx != null) {
        if (LocationPermissionChecker.hasLocationPermission(ctx)) {
            val task: Task<Location> = locClient.lastLocation
            task.addOnSuccessListener { loc ->
                onLastLocation(locClient, fragment, loc)
            }
        } else {
            applyLocation(fragment, null)
        }
    }
}

private fun onLastLocation(client: FusedLocationProviderClient, fragment: EntryFragment, loc: Location?) {
    // A null last-known location triggers a one-shot current-location request with a fresh
    // cancellation token. Its result, possibly null, still goes to applyLocation.
    if (loc == null) {
        client.getCurrentLocation(102, CancellationTokenSource().token)
            .addOnSuccessListener { cur ->
                onCurrentLocation(fragment, cur)
            }
    } else {
        applyLocation(fragment, loc)
    }
}

private fun onCurrentLocation(fragment: EntryFragment, cur: Location?) {
    applyLocation(fragment, cur)
}

/**
 * The location arrives asynchronously, so hasLocation below reflects the state before this fetch.
 * Suggestions are requested only when there is neither a location nor a passed zone. Otherwise the
 * passed zone JSON is applied, and only while singleZoneFetched is false.
 */
private fun restoreSelectedZone(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    requestLocation(fragment)
    val sel: CharSequence? = fragment.requireArguments().getString("SELECTED_ZONE_FROM_FIND_PARKING")
    if (!fragment.viewModel.hasLocation() && (sel == null || sel.isEmpty())) {
        fragment.viewModel.requestZoneSuggestions()
    } else {
        if (!state.singleZoneFetched) {
            val json: String? = fragment.requireArguments().getString("SELECTED_ZONE_FROM_FIND_PARKING")
            val gson: Gson = Gson()
            val zone = gson.fromJson(json, Zone::class.java)
            fragment.viewModel.requestZoneChange(zone)
        }
    }
}

fun renderZoneState(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    val root: View? = fragment.view
    val loader: LoaderBar? = root?.findViewById(ViewIds.loaderBar)
    loader?.startLoader()
    fragment.resetScreen()

    // While zones are loading, only the loader start and screen reset happen. The scene choice and
    // zone restore wait for a later state.
    if (!state.zonesLoading) {
        if (!fragment.viewModel.hasLocation()) {
            showEnterZoneScene(fragment, state)
        } else {
            showPreloadScene(fragment)
        }
        restoreSelectedZone(fragment, state)
    }
}
