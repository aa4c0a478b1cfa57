/*
 * Extension functions on EntryFragment that turn the view model's current ViewState into actions
 * on the create-session screen. createSession hands the quote, zone, space or plate, and an
 * optional card to the navigation handler. The click-listener setup lets the user reset the zone,
 * space or vehicle, but only after a confirmation dialog. The zone and fee helpers adjust the zone
 * label, the info button and the park button. Each function reads fragment members (view,
 * viewModel, analytics, accentColor) directly, and several force-unwrap the view state, so they
 * throw if no state has been posted yet.
 */
package app.session.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.widget.ImageViewCompat

import com.passportparking.mobile.parkwhiteplains.R

import app.currency.CurrencyFormatter
import app.dialog.DialogBuilder
import app.screens.BottomSheetController
import app.resources.ViewIds
import zoneinfo.ZoneInfoScreen

import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoadingButton

import parking.reducer.CreateSessionViewModel
import parking.reducer.CreateSessionViewModel.Screen.CHECK_SPACE_AVAILABILITY
import parking.reducer.CreateSessionViewModel.Screen.ENTER_SPACE
import parking.reducer.CreateSessionViewModel.Screen.ENTER_VEHICLE
import parking.reducer.CreateSessionViewModel.Screen.FETCH_SPACES
import parking.reducer.CreateSessionViewModel.Screen.FETCH_VEHICLES
import parking.reducer.EntryFragment

internal fun EntryFragment.createSession(state: CreateSessionViewModel.ViewState, card: Card? = null) {
    // Throws if the state has no quote, so this must only be called once a quote has been fetched.
    val quote = state.quote!!
    // Space number if one is selected, else the vehicle's plate
    val selectedLocation = state.selectedSpace?.number
        ?: state.selectedVehicle?.licensePlateNumber
        ?: ""

    // Ensure router is not null
    if (sessionRouter == null) {
        // The child router is built once and then reused; this cast throws if the fragment has no
        // view or the router container is missing.
        sessionRouter = getChildRouter(view?.findViewById<RelativeLayout>(ViewIds.routerContainer) as ViewGroup)
    }

    // Missing zone name or number become empty strings, a missing card passes a null id, enabled
    // defaults to true without app settings, and commercial defaults to false without zone
    // settings.
    navigationHandler.startSession(
        sessionRouter!!,
        quote.id,
        null,
        zoneName = state.selectedZone?.name ?: "",
        spaceOrPlate = selectedLocation,
        zoneNumber = state.selectedZone?.number ?: "",
        cardId = card?.id,
        enabled = state.appSettings?.isEnabled ?: true,
        locationLabel = viewModel.getLocationLabel(activity as Context),
        isCommercial = state.selectedZone?.settings?.isCommercial ?: false,
        isWalletOnly = quote.isWalletOnly
    )
    // After the session hand-off, this asks the view model for the next page of spaces.
    viewModel.requestSpaceNextPage()
}

// Click listeners on zone, space and vehicle that ask before resetting the value
internal fun EntryFragment.setupClickListeners() {

    // Changing the zone is offered only when the view model reports no location. On confirm, the
    // stored find-parking zone is removed so it is not picked up again, and then the recent zones
    // are reloaded.
    if (!viewModel.hasLocation()) {
        view?.findViewById<TextView>(R.id.zoneText)?.setOnClickListener {
            showConfirmDialog(R.string.update_zone_number) {
                analytics.logEvent("create_session_change_zone")
                preferences.remove("SELECTED_ZONE_FROM_FIND_PARKING")
                viewModel.requestRecentZonesRetry()
            }
        }
    }

    // Throws if the LiveData has no value yet.
    val viewStateLiveData: CreateSessionViewModel.ViewState = viewModel.viewStateLiveData.value!!
    val screen = viewStateLiveData.screen
    // While the screen is still fetching, entering or checking a space, the space label gets no
    // listener. Otherwise a confirmed tap triggers requestNearbyZonesRetry.
    if (screen != FETCH_SPACES &&
        screen != ENTER_SPACE &&
        screen != CHECK_SPACE_AVAILABILITY) {
        view?.findViewById<TextView>(R.id.spaceTextView)?.setOnClickListener {
            showConfirmDialog(R.string.update_space_number) {
                analytics.logEvent("create_session_change_space")
                viewModel.requestNearbyZonesRetry()
            }
        }
    }

    // This follows the same pattern for the plate label: no listener while vehicles are being
    // fetched or entered.
    if (screen != FETCH_VEHICLES &&
        screen != ENTER_VEHICLE) {
        view?.findViewById<TextView>(R.id.plateText)?.setOnClickListener {
            showConfirmDialog(R.string.update_vehicle) {
                analytics.logEvent("create_session_change_vehicle")
                viewModel.requestZoneSuggestionsRetry()
            }
        }
    }
}

/**
 * Replaces the zone label's layout params so that it is centred and placed below the zone title.
 */
internal fun EntryFragment.setupZoneInfo(selectedZone: Zone) {
    val zoneTextView = view?.findViewById<TextView>(R.id.zoneText)
    val layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
    )
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
    layoutParams.addRule(RelativeLayout.BELOW, R.id.zoneTitleTextView)
    zoneTextView?.layoutParams = layoutParams

    // The info button is tinted and shown only when there is no location. Its click opens info for
    // the zone passed to this call, not for any later selection.
    if (!viewModel.hasLocation()) {
        view?.findViewById<ImageView>(R.id.infoButton)?.let {
            ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(accentColor))
            it.visibility = View.VISIBLE
            it.setOnClickListener { showZoneInfo(selectedZone) }
        }
    }
}

/**
 * A null zone does nothing. Otherwise the zone number is logged and ZoneInfoScreen is shown as a
 * bottom sheet on the fragment's router.
 */
internal fun EntryFragment.showZoneInfo(zone: Zone?) {
    if (zone != null) {
        analytics.logEvent("create_session_zone_info", bundleOf("zone_number" to zone.number))
        BottomSheetController.show(router, ZoneInfoScreen.create(zone.id, viewModel.getLocationLabel(activity as Context)))
    }
}

/**
 * title is a string resource id, and the message is shared by all three prompts. confirm runs only
 * from the positive button; the negative button just cancels the dialog.
 */
private fun EntryFragment.showConfirmDialog(title: Int, confirm: () -> Unit) {
    val builder = DialogBuilder(activity as AppCompatActivity)
    builder.setTitle(title)
    builder.setMessage(R.string.update_session_value)
    builder.setPositiveButton(R.string.confirm) { _, _ -> confirm.invoke() }
    builder.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
    builder.create().show()
}

/***
 * Update Park Button with the fee shown
 */
internal fun EntryFragment.updateParkButtonFee(permitFee: Float) {
    // Throws if there is no view state or no rate, because the rate's currency is needed for
    // formatting.
    val rate = (viewModel.viewStateLiveData.value as CreateSessionViewModel.ViewState?)?.rate!!
    // If resources is null the button text becomes null. Otherwise the fee, formatted in the
    // rate's currency, is inserted into the continue-fee string.
    val parkButtonText = resources?.let {
        val cFee = CurrencyFormatter.format(permitFee, rate.currency, activity as Context)
        it.getString(R.string.button_text_continue_fee, cFee)
    }
    view?.findViewById<LoadingButton>(R.id.parkButton)?.let { button ->
        button.buttonText = parkButtonText
        button.buttonColor = accentColor
    }
}

/**
 * These JvmName wrappers expose the listener and zone setup as plain functions that take the
 * fragment as an argument.
 */
@JvmName("setupClickListenersOf")
internal fun setupClickListeners(fragment: EntryFragment) = fragment.setupClickListeners()

@JvmName("setupZoneInfoOf")
internal fun setupZoneInfo(fragment: EntryFragment, selectedZone: Zone) = fragment.setupZoneInfo(selectedZone)
