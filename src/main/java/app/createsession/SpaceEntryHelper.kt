/*
 * Drives the space-number step of the session entry screen. renderSpaceState is the entry point:
 * on a reset it moves to the space scene and wires the hidden text field and click listeners, and
 * when a new page arrives it passes more spaces to the picker. The Enter key, the keyboard Done
 * action and the retry dialog all end in createSession, which normalises the typed number, logs an
 * analytics event and asks the view model for that space. Fragment fields such as inputText,
 * picker, spaceTitleText and errorView are filled here for use elsewhere.
 */
package app.createsession

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.sessions.ui.focusAndShowKeyboard
import app.sessions.ui.showWithListener
import app.session.ui.setupClickListeners
import app.session.ui.setupZoneInfo
import com.passportparking.mobile.parkwhiteplains.R
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.core.os.bundleOf
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.space.SpacePicker
import app.resources.ViewIds
import app.error.ErrorMessages
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment

object SpaceEntryHelper {

    fun createSession(fragment: EntryFragment, zoneNumber: String?) {
        with(fragment) {
            // Leading zeros are stripped and an all-zero entry becomes "0": "007" gives "7", "000"
            // gives "0", and "A12" is left as it is.
            val createSessionText = inputText?.text.toString()
                .trimStart('0')
                .let { it.ifEmpty { "0" } }
            // The logged zone number is null when no zone is passed; the space value is the
            // normalised text, not the raw input.
            analytics.logEvent(
                "create_session_space",
                bundleOf(
                    "zone_number" to zoneNumber,
                    "space_number" to createSessionText
                )
            )
            viewModel.requestSpaceByNumber(createSessionText)
        }
    }

    private fun setupAlphanumericInput(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
        fragment.apply {
            view?.findViewById<EditText>(R.id.hiddenSpaceText)?.let {
                // Alphanumeric input is used only when the zone's settings enable it; a missing
                // zone, settings object or flag falls back to the numeric keyboard.
                val alphaNumericSpaces = state.selectedZone?.settings?.alphaNumericSpacesEnabled ?: false
                it.inputType = if (alphaNumericSpaces) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_NUMBER
                it.addTextChangedListener(spaceTextWatcher)
                it.setTextIsSelectable(false)
                it.visibility = View.VISIBLE
                // The field is shown and focused with the keyboard open before the key and editor
                // listeners below are attached.
                it.focusAndShowKeyboard()
                it.setOnClickListener { _ -> onSpaceTextClick(it) }
            }
            // inputText points at this same hidden field, so createSession and the retry dialog
            // read what the user types here.
            inputText = view?.findViewById<EditText>(R.id.hiddenSpaceText)
            inputText?.setOnKeyListener { sourceView, keyCode, event ->
                onEnterKey(fragment, state, sourceView, keyCode, event)
            }
            inputText?.setOnEditorActionListener { sourceView, actionId, event ->
                onEditorAction(fragment, state, sourceView, actionId, event)
            }
        }
    }

    private fun onEnterKey(
        fragment: EntryFragment,
        state: CreateSessionViewModel.ViewState,
        view: View?,
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        // Only the key release creates the session, so one Enter press submits once; the key-down
        // event returns false and is left to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
            val selectedZone = state.selectedZone
            createSession(fragment, selectedZone?.number)
            return true
        }
        return false
    }

    private fun onEditorAction(
        fragment: EntryFragment,
        state: CreateSessionViewModel.ViewState,
        view: TextView?,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        // Any other IME action returns false and is left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.inputText?.requestFocus()
            val selectedZone = state.selectedZone
            createSession(fragment, selectedZone?.number)
            return true
        }
        return false
    }

    // Keeps the cursor at the end of the entered space number
    private fun onSpaceTextClick(spaceText: EditText) {
        spaceText.setSelection(spaceText.text.length)
    }

    /**
     * The enter action fills the zone labels when the scene layout is applied, while the picker
     * wiring waits until the transition has ended.
     */
    private fun enterSpaceScene(
        fragment: EntryFragment,
        state: CreateSessionViewModel.ViewState
    ) {
        // If the scene root is missing, no scene is entered and no picker is wired.
        fragment.view?.findViewById<ViewGroup>(R.id.sceneRoot)?.also {
            val activity = fragment.activity!!
            val scene = Scene.getSceneForLayout(it, R.layout.scene_enter_space, activity)
            scene.setEnterAction { updateSpaceEntryViews(fragment, state) }
            scene.showWithListener(activity, R.transition.transition_space_scene, object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)
                    val picker = fragment.view?.findViewById<SpacePicker>(R.id.spacePicker)
                    // Picker items are replaced only when the state carries a space list;
                    // otherwise the picker keeps its current items.
                    state.spaces?.let {
                        picker?.items = it
                    }
                    picker?.listener = fragment.spacePickerListener
                    fragment.picker = picker
                    // A selected zone is required at this point for the zone info.
                    setupZoneInfo(fragment, state.selectedZone!!)
                }
            })
        }
    }

    private fun updateSpaceEntryViews(
        fragment: EntryFragment,
        state: CreateSessionViewModel.ViewState
    ) {
        // Zone labels are written only when the view model has no location; otherwise the views
        // keep their current text.
        if (!fragment.viewModel.hasLocation()) {
            fragment.view?.findViewById<TextView>(R.id.zoneText)?.text = state.selectedZone?.number
            // The zone's own name, when it has one, replaces the generic label
            fragment.view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = fragment.activity
                ?.let { activity ->
                    activity.getString(
                        R.string.entered_zone_label,
                        fragment.viewModel.getLocationLabel(activity)
                    )
                }
                .let { label -> state.selectedZone?.name ?: label }
        }
        // These views are looked up after the scene is entered, since they are found through the
        // fragment's view after the space layout is applied.
        fragment.spaceTitleText = fragment.view?.findViewById(R.id.spaceTitleTextView)
        fragment.errorView = fragment.view?.findViewById(R.id.errorView)
    }

    fun renderSpaceState(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
        // The loader is asked to stop on every render, whichever branch follows.
        fragment.view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.requestStop()
        when {
            // This flag is checked first, so a state that also has newPageLoaded set only
            // changes the scene.
            state.resetInput -> {
                enterSpaceScene(fragment, state)
                setupAlphanumericInput(fragment, state)
                setupClickListeners(fragment)
            }
            state.newPageLoaded -> {
                // The commercial flag comes from the view model's live state, while the spaces
                // come from the state passed in, with null treated as an empty list.
                fragment.viewModel.viewStateLiveData.value!!.apply {
                    val isCommercial = selectedZone?.settings?.isCommercial ?: false
                    fragment.view?.findViewById<SpacePicker>(R.id.spacePicker)?.updateSpaces(state.spaces ?: emptyList(), isCommercial)
                    // When no further page is being fetched, the error view tells the user that
                    // the whole list is shown.
                    if (!state.fetchingNextSpacePage) {
                        fragment.resources?.getString(R.string.all_spaces_shown)?.let {
                            fragment.showError(ErrorMessages.of(it))
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}
