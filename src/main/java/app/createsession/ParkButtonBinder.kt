package app.createsession

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.passportparking.mobile.parkwhiteplains.R
import app.helpers.DialogHelper
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment
import sections.BillingSettings
import app.preferences.AppSettings

/**
 * With no user id, an invalid-session error is shown and nothing is requested. showPlates may be
 * null when settings are not loaded yet.
 */
private fun confirmParking(fragment: EntryFragment) {
    val userId: Long? = fragment.userId

    if (userId == null) {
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
        parkButton?.isLoading = true

        fragment.viewModel.requestSpaceAvailability(userId)
        fragment.viewModel.requestAllCards()
    }
}

fun hideParkLoading(fragment: EntryFragment) {
    val parkButton: View? = fragment.view
    val button: LoadingButton? = parkButton?.findViewById(R.id.parkButton)
    button?.isLoading = false
}

/**
 * Until checkout is opened, this starts the confirm flow and makes the duration container
 * consume every touch, so its children receive none.
 */
fun bindDurationSelection(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
    if (!state.navigatedToPayment) {
        confirmParking(fragment)
        val container = fragment.view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)
        container?.setOnTouchListener { v: View, event: MotionEvent ->
            // Intercept touches inside this view completely
            return@setOnTouchListener true
        }
    }
}
