/*
 * Builds the zone-entry part of the create-session screen from a view state. displayZoneState
 * starts the loader bar and re-enters the enter-zone scene when the state asks for an input reset.
 * bindZoneState then looks up the title, error and input views, sets up the hidden input field and
 * fills the zone picker before stopping the loader. The fragment's zoneText, zoneTitle, errorView
 * and zonePicker fields are the shared state that later handlers read. Typing goes through the
 * hidden field, and its editor action submits the text to the view model.
 */
package app.createsession

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.resources.ViewIds
import app.sessions.ui.enterScene
import app.sessions.ui.focusAndShowKeyboard
import com.passportparking.mobile.parkwhiteplains.R
import androidx.transition.Scene
import androidx.core.os.bundleOf
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import sections.ZoneSettings
import app.preferences.AppSettings

/**
 * Reads the field that zoneText points to at call time, which after binding is the hidden input.
 * The text is logged as an analytics event even when empty, and an empty string shows the
 * zone-does-not-exist error instead of asking the view model.
 */
private fun submitZone(fragment: EntryFragment) {
    val zone: TextView? = fragment.zoneText
    val str: String = zone?.getText().toString()
    fragment.analytics.logEvent("create_session_zone", bundleOf(
        "zone_number" to str
    ))
    if (str.isEmpty()) {
        fragment.showError(R.string.error_zone_does_not_exist)
        return
    }
    else {
        fragment.viewModel.requestSpaceByNumberInput(str)
        return
    }
}

/**
 * inputType comes from bindZoneState: 1 when alphanumeric entry is chosen, 2 otherwise. If the
 * view or the hidden field is missing, the setup block is skipped, but zoneText is still
 * reassigned below.
 */
private fun setupHiddenZoneInput(fragment: EntryFragment, inputType: Int) {
    val view: View? = fragment.view
    if (view != null) {
        val editText: EditText? = view.findViewById(R.id.hiddenZoneText)
        if (editText != null) {
            editText.addTextChangedListener(fragment.zoneTextWatcher)
            editText.setTextIsSelectable(false)
            editText.setInputType(inputType)
            editText.setVisibility(0)
            editText.focusAndShowKeyboard()
            // Each tap puts the cursor after the last character, so further typing appends.
            editText.setOnClickListener { view2: View ->
                moveCursorToEnd(editText, view2)
            }
        }
    }

    // This replaces the zoneText lookup done in bindZoneState, so submitZone and the editor
    // listener work on the hidden field.
    val view2: View? = fragment.view
    fragment.zoneText = view2?.findViewById<EditText>(R.id.hiddenZoneText)

    val view3: TextView? = fragment.zoneText
    view3?.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
        onEditorAction(fragment, view, actionId, event)
    }
}

private fun moveCursorToEnd(editText: EditText, view: View) {
    editText.setSelection(editText.getText().length)
}

/**
 * Only action id 6 submits the zone and consumes the event. Any other action returns false, so the
 * field's default handling continues.
 */
private fun onEditorAction(fragment: EntryFragment, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
    if (actionId == 6) {
        submitZone(fragment)
        return true
    }
    return false
}

private fun bindZoneState(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    val view: View? = fragment.view
    fragment.zoneText = view?.findViewById<TextView>(R.id.zoneText)
    val view2: View? = fragment.view
    fragment.zoneTitle = view2?.findViewById<TextView>(R.id.zoneTitleTextView)
    val view3: View? = fragment.view
    fragment.errorView = view3?.findViewById<TextView>(R.id.errorView)

    // Remote zone settings win, and the operator default decides only when they, or the settings
    // themselves, are absent. Example: settings say false, so input type 2 is used even if the
    // operator default is true.
    val appSettings: AppSettings? = state.appSettings
    val zoneSettings: ZoneSettings? = appSettings?.zoneSettings
    val useAlphanumeric: Boolean? = zoneSettings?.showAlphanumericForEnterZone
    if (useAlphanumeric != null) {
        if (useAlphanumeric) {
            setupHiddenZoneInput(fragment, 1)
        } else {
            setupHiddenZoneInput(fragment, 2)
        }
    } else if (fragment.operatorPreferences.isShowAlphanumericForEnterZoneDefault()) {
        setupHiddenZoneInput(fragment, 1)
    } else {
        setupHiddenZoneInput(fragment, 2)
    }

    // The select-zone title is set only when no location is known. It stays unchanged if the title
    // view is missing, and gets null text when the fragment has no activity.
    if (!fragment.viewModel.hasLocation()) {
        val zoneTitle2: TextView? = fragment.zoneTitle
        if (zoneTitle2 != null) {
            val context: Activity? = fragment.activity
            val title: String? = if (context != null) {
                context.getString(R.string.select_zone, fragment.viewModel.getLocationLabel(context))
            } else {
                null
            }
            zoneTitle2.setText(title)
        }
    }

    val pickerRoot: View? = fragment.view
    val zonePicker: ZonePicker? = pickerRoot?.findViewById(ViewIds.zonePicker)
    if (zonePicker != null) {
        val context: Activity? = fragment.activity
        // Once the picker exists, the fragment must be attached to an activity for the location
        // label.
        zonePicker.locationPhrase = fragment.viewModel.getLocationLabel(context!!)
    }
    zonePicker?.listener = fragment.zonePickerListener
    fragment.zonePicker = zonePicker

    // Operator default for nearby zones, used when app settings are absent.
    val booleanProperty: Boolean = fragment.operatorPreferences.isNearbyZonesDefault()
    val appSettings2: AppSettings? = state.appSettings
    if (appSettings2 != null) {
        zonePicker?.nearbyEnabled = appSettings2.isNearbyEnabled
    } else {
        zonePicker?.nearbyEnabled = booleanProperty
    }

    // Recent zones are cleared first and refilled only when the state carries a list, so a null
    // list leaves the picker's recent zones empty.
    zonePicker?.recentZones = emptyList()
    val nearbyZones: List<Zone>? = state.nearbyZones

    // A null nearby list leaves the picker's nearby zones and locationEnabled as they were.
    // Otherwise the list is shown when either the settings flag or the operator default is true.
    // Example: settings false with default true still shows it.
    if (nearbyZones != null) {
        val locationAvailable: Boolean = state.nearbyZonesLoaded
        zonePicker?.locationEnabled = locationAvailable

        val appSettings3: AppSettings? = state.appSettings
        val nearbyEnabled: Boolean = appSettings3?.isNearbyEnabled ?: booleanProperty
        if (nearbyEnabled || booleanProperty) {
            zonePicker?.nearbyZones = nearbyZones
        } else {
            zonePicker?.nearbyZones = emptyList()
        }
    }

    val recentZones: List<Zone>? = state.recentZones
    if (recentZones != null) {
        zonePicker?.recentZones = recentZones
    }

    val loaderRoot: View? = fragment.view
    val loader: LoaderBar? = loaderRoot?.findViewById(ViewIds.loaderBar)
    // Stops the loader that displayZoneState started, after all views are bound.
    loader?.requestStop()
}

fun displayZoneState(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    val root: View? = fragment.view
    val loader: LoaderBar? = root?.findViewById(ViewIds.loaderBar)
    loader?.startLoader()

    // Entering a layout scene replaces the scene root's children, so bindZoneState must run
    // afterwards to look up the new views.
    if (state.resetInput) {
        val sceneRoot: ViewGroup = fragment.view!!.findViewById(R.id.sceneRoot)
        val scene: Scene = Scene.getSceneForLayout(sceneRoot, R.layout.scene_enter_zone, fragment.activity!!)
        scene.enterScene(fragment.activity, null)
    }

    bindZoneState(fragment, state)
}
