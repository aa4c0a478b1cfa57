package app.createsession

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.passportparking.mobile.parkwhiteplains.R
import dialogs.DialogHelper
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import sections.BillingSettings
import app.preferences.AppSettings

/**
 * With no selected zone, an invalid-session error is shown and nothing is requested. showPlates
 * may be null when settings are not loaded yet.
 */
private fun confirmParking(fragment: EntryFragment) {
    val selectedZoneId: Long? = fragment.selectedZoneId

    if (selectedZoneId == null) {
        val errorText: String? = QuoteService.QuoteErrorType.INVALID_SESSION.getErrorString()
        fragment.showErrorMessage(errorText)
        return
    }

    val viewState = fragment.viewModel.viewStateLiveData.value as CreateSessionViewModel.ViewState?
    val settings: AppSettings? = viewState?.appSettings
    val billing: BillingSettings? = settings?.billingSettings
    val showPlates: Boolean? = billing?.showOnContinueInRatePicker

    val activity = fragment.activity!!
    // The requests run only after the user confirms. The button's loading state is set first, and
    // hideParkLoading clears it.
    DialogHelper.confirmBeforeContinue(activity, showPlates) {
        val root: View? = fragment.view
        val parkButton: LoadingButton? = root?.findViewById(R.id.parkButton)
        parkButton?.setLoading(true)

        fragment.viewModel.requestZoneIdLoad(selectedZoneId)
        fragment.viewModel.requestAllCards()
    }
}

fun hideParkLoading(fragment: EntryFragment) {
    val parkButton: View? = fragment.view
    val button: LoadingButton? = parkButton?.findViewById(R.id.parkButton)
    button?.setLoading(false)
}

/**
 * Until vehicles are fetched, this starts the confirm flow and makes the duration container
 * consume every touch, so its children receive none.
 */
fun bindDurationSelection(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    if (!state.isFetchedVehicles) {
        confirmParking(fragment)
        val container = fragment.view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)
        container?.setOnTouchListener { v: View, event: MotionEvent ->
            // Intercept touches inside this view completely
            return@setOnTouchListener true
        }
    }
}
