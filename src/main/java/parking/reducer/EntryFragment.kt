/*
 * Drives the create-session screen, a Conductor controller, from the view states of
 * CreateSessionViewModel. render sends each Screen either to a scene helper or to a view-model
 * request that moves the flow on. Three activity-scoped view models are fetched in onViewBound and
 * observed until onViewDestroyed, which also removes the duration picker fragment. Checkout is
 * pushed on sessionRouter, and its change listener and the payment-result observer either return
 * the screen to the rate step or finish it. The public view fields are read by the text watchers
 * and listeners, and resetScreen clears them.
 */
package parking.reducer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.cardpicker.CardPicker
import app.cardpicker.Filterable
import app.checkout.ConfirmPaymentViewModel
import app.checkout.ConfirmPaymentViewModel.PaymentResult
import app.checkout.ParkingSelectionViewModel
import app.createsession.RetryDialogHelper
import app.createsession.SpaceEntryHelper
import app.createsession.VehicleEntryHelper
import app.createsession.applyZoneState
import app.createsession.bindDurationSelection
import app.createsession.displayZoneState
import app.createsession.hideParkLoading
import app.createsession.renderZoneState
import app.createsession.setDurationViewVisibility
import app.createsession.showCreateSessionState
import app.createsession.showRateRefresh
import app.createsession.showZoneOptions
import app.error.ErrorMessages
import app.navigation.MainNavigationEventHandler
import app.payment2.BasePaymentController
import app.preferences.OperatorLoginPreferenceUtil
import app.quote.showDurationPicker
import app.resources.ViewIds
import app.review.AppReviewFragment
import app.sms.SmsPreferencesController
import app.wallet.PurchaseWalletController
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.tasks.Task
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import app.zone.picker.ZonePickerAdapter
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import parking.reducer.CreateSessionViewModel.Screen
import parking.reducer.CreateSessionViewModel.ViewState
import parking.reducer.CreateSessionViewModel.ViewState.ErrorType
import rate.duration.DurationSelectionFragment

/**
 * The create-session screen: zone, then space or vehicle, then rate and quote. Each view state
 * from [CreateSessionViewModel] is drawn by the scene helpers of app.createsession; the quote is
 * handed to checkout in [sessionRouter], over this screen.
 */
class EntryFragment(args: Bundle) : BasePaymentController(args) {

    /**
     * Uses an empty argument Bundle, so no zone from find parking is passed in.
     */
    constructor() : this(Bundle())

    /** The fetch to repeat when the retry dialog is confirmed. */
    enum class EntryStep { NONE, VEHICLE, SPACE, SPACE_AVAILABILITY, RATES, SPACE_LIST }

    /** How zone notifications are coloured. */
    enum class NotificationMode { DEFAULT, WARNING, ERROR }

    override val screenName = "create_session"

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var mainNavigation: MainNavigationEventHandler

    @Inject
    lateinit var operatorPreferences: OperatorLoginPreferenceUtil

    /**
     * A read-only alias of mainNavigation, so it throws UninitializedPropertyAccessException if
     * read before injection.
     */
    val navigationHandler: MainNavigationEventHandler
        get() = mainNavigation

    /**
     * Assigned in onViewBound; reading any of these three before then throws.
     */
    lateinit var viewModel: CreateSessionViewModel
    lateinit var parkingSelectionViewModel: ParkingSelectionViewModel
    lateinit var confirmPaymentViewModel: ConfirmPaymentViewModel

    /** The field the current step types into: the zone, space or plate text. */
    var inputText: TextView? = null
    var zoneText: TextView? = null
    var zoneTitle: TextView? = null
    var spaceTitleText: TextView? = null
    var errorView: TextView? = null
    var zonePicker: ZonePicker? = null
    /** The space or vehicle picker of the current step. */
    var picker: Filterable? = null
    /** Child router over this screen that hosts checkout; created on the first session. */
    var sessionRouter: Router? = null
        set(value) {
            field = value
            // Lets popCurrentController remove checkout's root controller and its view, which
            // leaves the child router empty and this screen visible again. handleBack and
            // QUOTE_EXPIRED rely on this.
            value?.setPopRootControllerMode(Router.PopRootControllerMode.POP_ROOT_CONTROLLER_AND_VIEW)
            value?.addChangeListener(checkoutListener)
        }
    /** The signed-in user the quote is requested for; null until it is loaded. */
    var userId: Long? = null
    /** Id of a vehicle to select once the vehicle picker has its items. */
    val pendingVehicle = AtomicReference<Long?>(null)
    /**
     * Stays 0 until onViewBound resolves R.color.accent; it colours the park button.
     */
    var accentColor = 0
        private set

    /**
     * Set through setDialogShowing and reset to false by resetScreen.
     */
    private var dialogShowing = false

    /** The duration picker of the rate step and the rate it was made for. */
    private var durationFragment: DurationSelectionFragment? = null
    /**
     * showRate compares the new rate with this one using equals, so the picker is rebuilt only for
     * a different rate.
     */
    private var durationRate: Rate? = null

    /** The state drawn last, so scenes are entered once per step rather than on every update. */
    private var lastState: ViewState? = null

    /** Id of the quote handed to checkout, so a repeated quote state opens checkout once. */
    private var shownQuoteId: Long? = null

    /**
     * Null whenever the controller has no activity attached.
     */
    val context: Context?
        get() = activity

    /** The screen's arguments; the zone passed from find parking is removed from them on reset. */
    val preferences: Bundle
        get() = args

    /**
     * Returns the same bundle as preferences and args.
     */
    fun requireArguments(): Bundle = args

    /**
     * Each edit hides the error and filters the zone picker with the new text; a null Editable
     * filters with "".
     */
    val zoneTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            errorView?.visibility = View.GONE
            zonePicker?.filter(s?.toString() ?: "", false)
        }
    }

    /**
     * Works the same way as zoneTextWatcher but filters whichever space or vehicle picker is
     * bound.
     */
    val spaceTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            errorView?.visibility = View.GONE
            picker?.filter(s?.toString() ?: "", false)
        }
    }

    val zonePickerListener = object : ZonePicker.ZonePickerListener {
        override fun onItemMoved() {}

        // An item with no zone is ignored.
        override fun onItemSelected(item: ZonePickerAdapter.Item) {
            item.zone?.let { viewModel.requestZoneSelection(it) }
        }

        // The answer comes back in onRequestPermissionsResult under LOCATION_REQUEST_CODE.
        override fun onLocationRequest() {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
        }
    }

    val spacePickerListener = object : CardPicker.Listener<Space> {
        override fun onItemMoved() {}

        override fun onItemSelected(item: Space) {
            // The number is written into the input before selection is requested, so the field
            // shows the choice while it is still being checked.
            inputText?.text = item.number
            viewModel.requestSpaceSelection(item)
        }
    }

    val vehiclePickerListener = object : VehiclePicker.VehiclePickerListener {
        override fun onItemMoved() {}

        override fun onItemSelected(item: VehiclePicker.VehicleWrapper) {
            VehicleEntryHelper.setVehicle(this@EntryFragment, item.vehicle)
        }

        override fun onNewItemClick() {
            // Pushes the vehicle screen on this controller's router, not on sessionRouter.
            mainNavigation.navigateToVehicle(router)
        }
    }

    /**
     * Kept in a field so the same instance can be removed in onViewDestroyed; resultObserver is
     * kept for the same reason.
     */
    private val stateObserver = Observer<ViewState> { state -> render(state) }

    /** Checkout closing by itself (back, expired quote) returns this screen to the rate step. */
    private val checkoutListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}

        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            // Only a pop that leaves the child router empty counts. Clearing shownQuoteId lets the
            // next QUOTE_RECEIVED open checkout again, even for the same quote id.
            if (!isPush && to == null) {
                shownQuoteId = null
                hideParkLoading(this@EntryFragment)
                viewModel.requestVehicleClear()
            }
        }
    }

    private val resultObserver = Observer<PaymentResult?> { result -> onPaymentResult(result) }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_create_session, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // The host must be a FragmentActivity. The view models are scoped to it, so every user of
        // this provider and activity gets the same instances.
        val activity = activity as FragmentActivity
        val provider = ViewModelProvider(activity, viewModelFactory)
        viewModel = provider.get(CreateSessionViewModel::class.java)
        parkingSelectionViewModel = provider.get(ParkingSelectionViewModel::class.java)
        confirmPaymentViewModel = provider.get(ConfirmPaymentViewModel::class.java)
        accentColor = ContextCompat.getColor(activity, R.color.accent)

        // userId stays null until this emits; onPaymentResult then finishes the activity instead
        // of showing the review.
        viewModel.getUserIdLiveData().observe(this) { userId = it }
        viewModel.viewStateLiveData.observe(this, stateObserver)
        confirmPaymentViewModel.result.observe(this, resultObserver)
    }

    override fun onViewDestroyed(view: View) {
        super.onViewDestroyed(view)
        durationFragment?.let {
            (activity as FragmentActivity).supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        durationFragment = null
        // With durationRate cleared, the next showRate always rebuilds the picker for the new
        // view.
        durationRate = null
        viewModel.viewStateLiveData.removeObserver(stateObserver)
        confirmPaymentViewModel.result.removeObserver(resultObserver)
    }

    override fun handleBack(): Boolean {
        // Checkout shown over this screen closes first; back then returns to the rate step.
        val checkout = sessionRouter
        // Back goes to the child router only while it still holds a controller; otherwise the
        // parent handles it.
        if (checkout != null && checkout.backstackSize > 0) {
            checkout.popCurrentController()
            return true
        }
        return super.handleBack()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            // An empty grantResults, as with a cancelled request, gives null here and so counts as
            // denied.
            viewModel.setChangeScene(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun render(state: ViewState) {
        val previous = lastState
        // lastState is replaced before the dispatch, so only the ENTER_VEHICLE case looks at
        // previous.
        lastState = state
        showStateError(state)
        val zone = state.selectedZone
        when (state.screen) {
            Screen.LOAD_ZONE_CONFIGURATION -> renderZoneState(this, state)
            Screen.ENTER_ZONE -> displayZoneState(this, state)
            Screen.MULTI_ZONE_OPTION -> showZoneOptions(state)
            Screen.CHECK_ZONE_AVAILABILITY -> applyZoneState(state)
            // The fetched flags stop a second request when the same screen is emitted again; with
            // no selected zone, nothing is requested.
            Screen.FETCH_SPACES -> if (!state.spacesFetched && zone != null) viewModel.requestSpaceList(zone)
            Screen.FETCH_VEHICLES -> if (!state.vehiclesFetched && zone != null) viewModel.requestZoneById(zone)
            Screen.ENTER_SPACE -> SpaceEntryHelper.renderSpaceState(this, state)
            Screen.CHECK_SPACE_AVAILABILITY -> {
                val space = state.selectedSpace
                if (!state.spaceAvailabilityChecked && space != null) viewModel.requestSpaceChange(space)
            }
            // For example, two ENTER_VEHICLE states in a row with equal vehicle lists draw once; a
            // changed list draws again.
            Screen.ENTER_VEHICLE -> if (previous?.screen != Screen.ENTER_VEHICLE || previous.vehicles != state.vehicles) {
                VehicleEntryHelper.renderVehicleState(this, state)
            }
            Screen.FETCH_RATES -> if (!state.ratesFetched) {
                // The operator preference picks which of the two rate requests is made.
                if (operatorPreferences.hasUisvcRates()) viewModel.requestRatesRequest() else viewModel.requestRatesRetry()
            }
            Screen.ENTER_RATE -> showRate(state)
            Screen.ENTER_RATE_QUOTE_EXPIRED -> showRateRefresh(state.selectedSpace != null)
            Screen.FETCH_QUOTE -> hideParkLoading(this)
            // Example: two QUOTE_RECEIVED states with quote id 42 open checkout once. After
            // checkout closes, shownQuoteId is null, so 42 opens it again.
            Screen.QUOTE_RECEIVED -> state.quote?.let { quote ->
                if (quote.id != shownQuoteId) {
                    shownQuoteId = quote.id
                    showCreateSessionState(state)
                }
            }
            // No drawing is needed for this screen.
            Screen.CARD_FETCHED -> Unit
        }
    }

    /** The rate step: the details show and the park button confirms before the quote is asked. */
    private fun showRate(state: ViewState) {
        // Once navigatedToPayment is set, the rate step is not redrawn.
        if (state.navigatedToPayment) return
        setDurationViewVisibility(View.VISIBLE, View.GONE, View.GONE)
        // A null rate keeps the current picker. A zone without settings counts as non-commercial.
        state.rate?.takeIf { it != durationRate }?.let { showDurations(it, state.selectedZone?.settings?.isCommercial ?: false) }
        view?.findViewById<LoadingButton>(R.id.parkButton)?.let { button ->
            button.buttonColor = accentColor
            // The click reads the latest view state at the moment of the click, and falls back to
            // the state captured here only if the LiveData has no value.
            button.button?.setOnClickListener { bindDurationSelection(this, viewModel.viewStateLiveData.value ?: state) }
        }
    }

    /** Hosts the rate's duration picker; the minutes chosen there are the quote's duration. */
    private fun showDurations(rate: Rate, isCommercial: Boolean) {
        val fragment = showDurationPicker(activity as FragmentActivity, R.id.durationEntryDetailContainer, rate, isCommercial)
        durationFragment = fragment
        durationRate = rate
        // Each selection made in the picker is stored as the view model's duration; the observer
        // is tied to this controller's lifecycle.
        fragment.selectedDuration.observe(this) { viewModel.duration = it }
    }

    private fun showStateError(state: ViewState) {
        // A null error, like NONE, returns before clearError is reached.
        val error = state.error ?: return
        when (error) {
            ErrorType.NONE -> return
            ErrorType.RETRY_FIRST, ErrorType.RETRY_SECOND, ErrorType.RETURN_HOME ->
                RetryDialogHelper.showRetryDialog(this, state)
            ErrorType.ZONE_NOT_FOUND, ErrorType.SINGLE_ZONE_NOT_FOUND -> showError(R.string.error_zone_does_not_exist)
            ErrorType.ZONE_IS_CLOSED -> showError(R.string.error_zone_closed_find_parking)
            ErrorType.SPACE_NOT_FOUND -> showError(R.string.error_space_does_not_exist)
            ErrorType.SPACE_CLOSED -> showError(R.string.error_space_closed)
            ErrorType.FREE_PARKING_COMMUNICATION -> showError(R.string.free_parking_communication)
            ErrorType.FETCH_RATES_FAILED, ErrorType.FETCH_QUOTE_FAILED -> {
                // Rate and quote failures also stop the park loading indicator. A null or empty
                // server message falls back to the generic quote error.
                hideParkLoading(this)
                val message = state.errorMessage
                if (message.isNullOrEmpty()) showUseQuoteError() else showErrorMessage(message)
            }
            else -> showServerError()
        }
        viewModel.clearError()
    }

    private fun onPaymentResult(result: PaymentResult?) {
        // A null result returns at once, so reset is not called.
        when (result ?: return) {
            PaymentResult.SUCCESS -> activity?.finish()
            PaymentResult.SUCCESS_SHOW_APP_REVIEW -> userId?.let {
                // setRoot replaces this screen with the review; without a userId, the activity
                // finishes instead.
                router.setRoot(RouterTransaction.with(AppReviewFragment.newInstance(it)))
            } ?: activity?.finish()
            PaymentResult.SUCCESS_SHOW_SMS -> confirmPaymentViewModel.sessionId?.let {
                router.setRoot(RouterTransaction.with(SmsPreferencesController.create(it)))
            } ?: activity?.finish()
            // Popping checkout sets off checkoutListener, which clears shownQuoteId.
            PaymentResult.QUOTE_EXPIRED -> sessionRouter?.popCurrentController()
        }
        // LiveData gives its last value to each new observer, so the result is reset after
        // handling to keep it from being handled again when the view is bound again.
        confirmPaymentViewModel.reset()
    }

    fun setDialogShowing(showing: Boolean) {
        dialogShowing = showing
    }

    fun isDialogShowing(): Boolean = dialogShowing

    fun showError(message: ErrorMessages) = show(message)

    fun showErrorMessage(message: String?) {
        // A null message shows nothing.
        if (message != null) show(ErrorMessages.error(message))
    }

    fun show(vararg messages: ErrorMessages) = enqueueNotifications(*messages)

    /** Shows the plate of the chosen vehicle in the input; the vehicle picker hides once chosen. */
    fun showLicensePlate(plate: String, selected: Boolean) {
        inputText?.text = plate
        // selected is true once a vehicle is chosen, which hides the picker.
        view?.findViewById<View>(R.id.vehiclePicker)?.visibility = if (selected) View.GONE else View.VISIBLE
    }

    /** Clears the inputs and pickers bound by the previous step. */
    fun resetScreen() {
        // sessionRouter and shownQuoteId are left as they are.
        dialogShowing = false
        inputText = null
        picker = null
        zonePicker = null
        errorView?.visibility = View.GONE
        hideParkLoading(this)
    }

    fun requestCardsCheck(cards: List<String>): Task<Boolean> = isReadyToPay(cards)

    fun toPaymentMenuItems(paymentTypes: List<String>): List<String> = getPaymentMethodLabels(paymentTypes)

    /** A method picked from the wallet-required menu: the wallet for this quote is bought first. */
    fun onPaymentOptionSelected(label: String, isWalletOnly: Boolean) {
        // With no quote in the current state, nothing happens. The wallet screen is pushed on this
        // controller's router, over the create-session screen.
        val quote = viewModel.viewStateLiveData.value?.quote ?: return
        hideParkLoading(this)
        router.pushController(RouterTransaction.with(PurchaseWalletController.newInstance(quote.id, false)))
    }

    /** A TextWatcher whose callbacks default to doing nothing. */
    abstract class SimpleTextWatcher : TextWatcher {
        /**
         * Only afterTextChanged is left abstract, for each watcher to supply.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    companion object {
        /**
         * Matched against the requestCode in onRequestPermissionsResult.
         */
        private const val LOCATION_REQUEST_CODE = 2001

        /** The zone passed from find parking travels as Gson JSON under SELECTED_ZONE_FROM_FIND_PARKING. */
        fun create(selectedZoneJson: String?): EntryFragment = EntryFragment(Bundle().apply {
            // A null selectedZoneJson is stored as a null string under the key.
            putString("SELECTED_ZONE_FROM_FIND_PARKING", selectedZoneJson)
        })
    }
}
