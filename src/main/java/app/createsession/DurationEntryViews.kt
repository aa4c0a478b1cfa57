/*
 * Switches the duration entry area between its detail, refresh and progress views, and wires the
 * refresh button. A tap on refresh shows the progress bar, then re-submits either the selected
 * space or the selected vehicle to the view model.
 */
package app.createsession

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.widgets.AlphaButton
import parking.reducer.EntryFragment

fun EntryFragment.showRateRefresh(zone: Boolean) {
    // Only the refresh container is shown; detail is INVISIBLE, so it keeps its layout space,
    // while the progress bar is GONE.
    setDurationViewVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)
    val refreshButton: Button? = view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)
    refreshButton?.setOnClickListener { onRefreshClicked(zone, it) }
}

private fun EntryFragment.onRefreshClicked(zone: Boolean, view: View) {
    setDurationViewVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
    // true re-sends the selected space and false the selected vehicle; both need a live data value
    // and that selection to be non-null, or the !! throws.
    if (zone) {
        val viewState = viewModel.viewStateLiveData.value!!
        val space = viewState.selectedSpace!!
        viewModel.requestSpaceSelection(space)
    } else {
        val viewState = viewModel.viewStateLiveData.value!!
        val vehicle = viewState.selectedVehicle!!
        viewModel.requestVehicleSelection(vehicle)
    }
}

/**
 * Takes View visibility constants for the detail container, refresh container and progress bar, in
 * that order; any view not found is skipped.
 */
fun EntryFragment.setDurationViewVisibility(detail: Int, refresh: Int, progress: Int) {
    view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = detail
    view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refresh
    view?.findViewById<ProgressBar>(R.id.durationEntryDetailProgressBar)?.visibility = progress

}
