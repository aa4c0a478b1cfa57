/*
 * Builds and shows a retry dialog for the entry screen after a failed load, choosing its texts
 * from the view model's current retry count. The confirm button re-issues the request that failed,
 * chosen by the retryType of the state passed in, or finishes the activity once the count has
 * reached 3. Cancel only dismisses. The step to retry comes from the passed state, but the count
 * is read live from the view model each time.
 */
package app.createsession

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.dialog.DismissClickListener
import app.resources.ViewIds
import app.zone.showNotifications
import com.passportparking.mobile.parkwhiteplains.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.parking.core.ui.widgets.LoaderBar
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment

object RetryDialogHelper {

    /**
     * Expects the fragment to be attached, since its activity is cast to Context without a null
     * check; state supplies the step to retry and the zone, space and fetch flags each branch
     * needs.
     */
    fun showRetryDialog(fragment: EntryFragment, state: CreateSessionViewModel.ViewState) {
        // On the third retry the dialog reports the service as unavailable and leads back home
        val message =
            if (fragment.viewModel.viewStateLiveData.value?.retryCount == 3)
                R.string.app_out_of_service
            else R.string.unable_to_load_data
        // optionalMessage also serves as the final-attempt flag: it is non-null only when the
        // count is 3, and the click handler below branches on it instead of reading the count
        // again.
        val optionalMessage =
            if (fragment.viewModel.viewStateLiveData.value?.retryCount == 3)
                R.string.vehicle_subject_to_ticketing
            else null
        val buttonText =
            if (fragment.viewModel.viewStateLiveData.value?.retryCount == 3) R.string.back_to_home
            else R.string.try_again

        with(fragment) {
            val context = activity as Context
            val inflater = LayoutInflater.from(context)
            val builder = MaterialAlertDialogBuilder(context)
            val view = inflater.inflate(R.layout.view_retry_dialog, null)
            // The texts are filled in after show() through the inflated view reference, which the
            // dialog uses as its content.
            val alertDialog = builder.setView(view).create()
            alertDialog.show()
            view.findViewById<TextView>(R.id.title).setText(R.string.error_has_occurred)
            view.findViewById<TextView>(R.id.mainText).setText(message)
            val optionalMsgView = view.findViewById<TextView>(R.id.optionalText)
            // The extra line is made visible only on the final attempt; otherwise it keeps the
            // visibility set in the layout.
            optionalMessage?.let {
                optionalMsgView.visibility = View.VISIBLE
                optionalMsgView.setText(it)
            }
            view.findViewById<Button>(R.id.buttonConfirm).also {
                it.setText(buttonText)
                it.setOnClickListener {
                    alertDialog.dismiss()
                    if (optionalMessage == null) {
                        // Each branch retries only the step that failed; any step not listed here
                        // just closes the dialog.
                        when (state.retryType) {
                            EntryFragment.EntryStep.VEHICLE -> {
                                fragment.view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.startLoader()
                                // The loader starts either way, but the zone is requested again
                                // only while vehicles are still missing, and this branch expects a
                                // selected zone to be present.
                                if (!state.vehiclesFetched) {
                                    val selectedZone = state.selectedZone!!
                                    viewModel.requestZoneById(selectedZone)
                                    // The zone's notifications, if it has any, are shown again in
                                    // default mode alongside the new request.
                                    selectedZone.notifications?.let { notifications ->
                                        showNotifications(notifications, EntryFragment.NotificationMode.DEFAULT, true)
                                    }
                                }
                            }
                            EntryFragment.EntryStep.SPACE -> {
                                // Focus returns to the space field before the number is
                                // resubmitted through the same path as the keyboard's Enter and
                                // Done actions.
                                inputText?.requestFocus()
                                val selectedZone = state.selectedZone
                                SpaceEntryHelper.createSession(fragment, selectedZone?.number)
                            }
                            EntryFragment.EntryStep.SPACE_AVAILABILITY -> {
                                val selectedSpace = state.selectedSpace
                                // Without a selected space, or for SPACE_LIST without a zone, the
                                // tap only dismisses the dialog.
                                if (selectedSpace != null) {
                                    viewModel.requestSpaceChange(selectedSpace)
                                }
                            }
                            EntryFragment.EntryStep.RATES -> {
                                fragment.view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.startLoader()
                                if (!state.ratesFetched) {
                                    viewModel.requestRatesRetry()
                                }
                            }
                            EntryFragment.EntryStep.SPACE_LIST -> {
                                val selectedZone = state.selectedZone
                                if (selectedZone != null) {
                                    viewModel.requestSpaceList(selectedZone)
                                }
                            }
                            else -> {
                            }
                        }
                    } else {
                        // On the final attempt the hosting activity is closed instead of retrying,
                        // and the view model is not called.
                        fragment.activity?.finish()
                    }
                }
            }
            view.findViewById<Button>(R.id.buttonCancel).also {
                it.setText(R.string.cancel)
                it.setOnClickListener(DismissClickListener(alertDialog))
            }
        }
    }
}
