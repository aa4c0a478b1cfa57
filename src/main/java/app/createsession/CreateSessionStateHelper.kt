/*
 * Starts the loader bar for a zone view state, resolves a closed zone, and asks for zone
 * availability until the state records it.
 */
package app.createsession

import app.resources.ViewIds
import io.parking.core.ui.widgets.LoaderBar
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment

fun EntryFragment.applyZoneState(state: CreateSessionViewModel.ViewState) {
    view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.startLoader()

    if (state.error == CreateSessionViewModel.ViewState.ErrorType.ZONE_IS_CLOSED) {
        // For a closed zone, a known location ends the activity; without one, only the space is
        // cleared.
        if (viewModel.hasLocation()) {
            activity?.finish()
        } else {
            viewModel.requestSpaceClear()
        }
    }
    if (!state.zoneAvailabilityChecked) {
        viewModel.requestZoneAvailability(state.selectedZone!!)
    }
}
