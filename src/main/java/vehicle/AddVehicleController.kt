/*
 * A Conductor screen for adding a vehicle, or editing one, and saving or deleting it through
 * VehicleViewModel. The screen collects a licence plate, a nickname and a state or province.
 * create packs the arguments into a Bundle. initPayments injects dependencies, starts loading the
 * jurisdiction and fetches the plate-format setting. onAttach wires views, clicks and LiveData
 * observers each time a view is attached. Saving runs validateInput first, then observes the view
 * model's save result, reports success to the activity-scoped VehicleSharedViewModel and closes.
 * The fields set in initPayments (the injected view model, vehicleSharedViewModel and tintColor)
 * must be ready before onAttach and onSaveResult use them.
 */
package vehicle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.passportparking.mobile.parkwhiteplains.R

import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import app.screens.withHorizontalTransition
import app.vehicles.VehicleSharedViewModel
import app.payment2.BasePaymentController
import app.preferences.AppSettings
import app.extensions.addSafely
import app.extensions.focusAndShowKeyboard
import app.extensions.hideKeyboard
import app.extensions.removeWhitespace
import app.extensions.textOrNull
import app.extensions.throttleClicks
import app.di.Injector
import app.theme.ThemeColors
import app.messages.ShowErrorMessage
import app.logging.Logger

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.LoadingButton

import jurisdiction.JurisdictionResult
import jurisdiction.JurisdictionSearchFragment
import javax.inject.Inject

class AddVehicleController(bundle: Bundle) : BasePaymentController(bundle) {

    companion object {

        /**
         * Stores each argument under the Bundle key that the rest of the class reads back. The
         * default id of 0 means add mode, because onAttach only treats an ID above 0 as an
         * existing vehicle. A null countryCode makes initJurisdiction fall back to the saved
         * operator preferences.
         */
        fun create(
            countryCode: String? = null,
            state: String? = null,
            id: Long = 0L,
            isCommercialZoneSelected: Boolean = false
        ): AddVehicleController {
            val bundle = Bundle()
            bundle.putString(
                    "COUNTRY_CODE",
                    countryCode
            )
            bundle.putString(
                    "STATE",
                    state
            )
            bundle.putLong(
                    "ID",
                    id
            )
            bundle.putBoolean(
                    "isCommercialZoneSelected",
                    isCommercialZoneSelected
            )
            return AddVehicleController(
                    bundle
            )
        }
    }

    /**
     * Filled by Injector.inject in initPayments; reading it before that throws, since it is
     * lateinit.
     */
    @Inject lateinit var viewModel: VehicleViewModel
    @Inject lateinit var preferences: OperatorLoginPreferenceUtil
    /**
     * Activity-scoped and obtained in initPayments, so other screens of the same activity can see
     * vehicleSaved and the saved vehicle id.
     */
    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel

    /**
     * Null means add mode. It is only set from the ID argument, and only when that ID is above 0.
     */
    private var vehicleId: Long? = null
    /**
     * Stays 0 until initPayments resolves the theme tint; it is applied only in commercial-zone
     * mode.
     */
    private var tintColor: Int = 0
    /**
     * Held in a field so the same observer instance is handed to reObserve in initPayments.
     */
    private val resourceObserver = Observer<Resource<AppSettings>> { resource ->
        onPreferencesLoaded(resource)
    }

    override val screenName = "account_add_vehicle"

    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)
        view.findViewById<TextView>(ViewIds.toolbarTitle).text = activity?.getString(R.string.add_vehicle)

        // Computed before vehicleId is assigned, so only the first attach of an existing vehicle
        // sees null. For example, with ID 42 the first attach gives isFirstLoad true and loads
        // vehicle 42. A later attach finds vehicleId already 42 and skips the reload.
        val isFirstLoad = vehicleId == null
        if (args.getLong("ID") > 0) {
            vehicleId = args.getLong("ID")
        }

        if (vehicleId != null) {
            view.findViewById<TextView>(ViewIds.toolbarTitle).text = activity?.getString(R.string.edit_vehicle)
            view.findViewById<LoadingButton>(ViewIds.deleteButton).visibility = View.VISIBLE
            // Delete clicks are throttled, and the subscription is kept in disposables with the
            // other view subscriptions.
            disposables.addSafely(
                view.findViewById<LoadingButton>(ViewIds.deleteButton).button?.throttleClicks()?.subscribe {
                    onDeleteClicked()
                }
            )
            if (isFirstLoad) {
                observeVehicle()
            }
        }

        // Commercial-zone screens recolour the back icon and the save button with the tint
        // resolved in initPayments.
        if (args.getBoolean("isCommercialZoneSelected")) {
            view.findViewById<MaterialToolbar>(ViewIds.toolbar).navigationIcon?.setTint(tintColor)
            view.findViewById<LoadingButton>(ViewIds.saveButton).setButtonColor(tintColor)
        }

        // The plate field's Next key opens the state picker, through onLicensePlateAction.
        view.findViewById<TextInputEditText>(ViewIds.licensePlateEditText).let {
            disposables
                    .addSafely(
                            RxTextView.editorActions(it).subscribe { actionId ->
                                onLicensePlateAction(view, actionId)
                            }
                    )
        }

        disposables
                .addSafely(
                        view.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
                                ?.let { RxTextView.editorActions(it) }
                                ?.subscribe { actionId ->
                                    onNicknameAction(view, actionId)
                                }
                )

        disposables.addSafely(
            view.findViewById<LoadingButton>(ViewIds.saveButton).button?.throttleClicks()?.subscribe {
                onSaveClicked()
            }
        )

        disposables.addSafely(view.findViewById<LinearLayout>(ViewIds.stateProvince).throttleClicks().subscribe { onStateClicked() })

        // Earlier observers are removed first, so repeated attaches do not stack several observers
        // on this owner. Each new observer captures the newly attached view.
        viewModel.loading().removeObservers(this)
        viewModel.errors().removeObservers(this)
        viewModel.jurisdiction().removeObservers(this)
        viewModel.loading().observe(this) {
            setLoadingState(
                    view,
                    it
            )
        }
        viewModel.errors().observe(this) {
            onViewModelError(
                    it
            )
        }
        viewModel.jurisdiction().observe(this) {
            showJurisdictionSummary(
                    view,
                    it
            )
        }
    }

    /**
     * Each emission from loadVehicle goes to onVehicleLoaded. onAttach calls this only on the
     * first attach of an existing vehicle.
     */
    private fun observeVehicle() {
        vehicleId?.let { vehicleId ->
            viewModel.loadVehicle(vehicleId)
                    .observe(this, Observer {
                        onVehicleLoaded(
                                it
                        )
                    })
        }
    }

    /**
     * A null resource, or any status other than SUCCESS or ERROR, is ignored. A success shows a
     * confirmation and closes the screen.
     */
    private fun onVehicleDeleted(resource: Resource<Void>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                activity?.let {
                    ShowErrorMessage.create(it.resources.getString(R.string.vehicle_deleted))
                            .also { showMessage(it) }
                }
                close()
            }
            Status.ERROR -> showError(R.string.vehicle_deleting_failed)
            else -> {
            }
        }
    }

    /**
     * A 404 error means the vehicle no longer exists, so the screen shows a message and closes.
     * Any other error still fills the form when the resource carries data. Without data it shows a
     * server error and closes.
     */
    private fun onVehicleLoaded(resource: Resource<Vehicle>) {
        when (resource.status) {
            Status.SUCCESS -> resource.data?.let { populateFields(it) }
            Status.ERROR -> {
                when (resource.error?.code) {
                    404 -> {
                        showError(R.string.error_vehicle_deleted)
                        close()
                    }
                    else -> {
                        resource.data?.let {
                            populateFields(
                                    it
                            )
                        } ?: run {
                            showServerError()
                            close()
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Only SERVER errors show a message. Every other value, null included, just clears the field
     * errors and logs.
     */
    private fun onViewModelError(errorType: VehicleViewModel.ErrorType?) {
        when (errorType) {
            VehicleViewModel.ErrorType.SERVER -> showServerError()
            else -> {
                clearErrors()
                Logger.log(AddVehicleController::class.java.simpleName, "Unhandled Error")
            }
        }
    }

    private fun showJurisdictionSummary(
        view: View,
        summary: JurisdictionResult
    ) {
        // The display text is whatever JurisdictionResult.toString returns. validateInput later
        // checks this same text.
        view.findViewById<TextView>(ViewIds.stateProvinceText).text = summary.toString()
    }

    private fun onDeleteClicked() {
        deleteVehicle()
    }

    /**
     * Does nothing in add mode, because vehicleId is null. Each call starts a new delete request
     * and observes its result.
     */
    fun deleteVehicle() {
        vehicleId?.let {
            analytics.logEvent("account_edit_vehicle_delete")
            viewModel.deleteVehicle(it)
                    .observe(this, Observer {
                        onVehicleDeleted(
                                it
                        )
                    })
        }
    }

    /**
     * Resets all three error indicators: the plate error, the state error text and the colour of
     * the state divider.
     */
    private fun clearErrors() {
        view?.findViewById<TextInputEditText>(ViewIds.licensePlateEditText)?.error = null
        view?.findViewById<TextView>(ViewIds.stateProvinceError)?.text = null
        view?.findViewById<View>(ViewIds.stateProvinceDivider)?.setBackgroundColor(
                ContextCompat.getColor(
                        activity as Context,
                        R.color.colorControlNormal
                )
        )
    }

    /**
     * Any action other than Next, null included, is ignored.
     */
    private fun onLicensePlateAction(view: View, actionId: Int?) {
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                view.findViewById<LinearLayout>(ViewIds.stateProvince).performClick()
            }
        }
    }

    /**
     * Done hides the keyboard and then takes the same save path as the save button.
     */
    private fun onNicknameAction(view: View, actionId: Int?) {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                view.findViewById<TextInputEditText>(ViewIds.nicknameEditText)
                        .hideKeyboard(
                                activity as Context
                        )
                saveVehicle()
            }
        }
    }

    private fun onSaveClicked() {
        saveVehicle()
    }

    /**
     * Nothing is logged or sent unless validation passes. The analytics event name depends on
     * whether an existing vehicle is being edited.
     */
    fun saveVehicle() {
        if (!validateInput()) {
            return
        }

        val trackingEvent = if (vehicleId != null)
            "account_edit_vehicle_save"
        else
            "account_add_vehicle_save"
        analytics.logEvent(trackingEvent)

        // The plate is sent after removeWhitespace, and the nickname through textOrNull. Each save
        // result is routed to onSaveResult.
        val licensePlate =
            view?.findViewById<TextInputEditText>(ViewIds.licensePlateEditText)?.text.toString().removeWhitespace()
        val nickname = view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.text?.textOrNull()

        viewModel.saveVehicle(
                nickname,
                licensePlate,
                vehicleId
        ).observe(this) {
            onSaveResult(
                    it
            )
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty plate, then plate format, then
     * jurisdiction. Errors left from a previous attempt are cleared first.
     */
    fun validateInput(): Boolean {
        clearErrors()

        if (view?.findViewById<TextInputEditText>(ViewIds.licensePlateEditText)?.text.isNullOrEmpty()) {
            // In commercial mode, the commercial error style is applied before the error text is
            // set.
            if (args.getBoolean("isCommercialZoneSelected")) {
                view?.findViewById<TextInputLayout>(ViewIds.licensePlateInputLayout)
                        ?.setErrorTextAppearance(R.style.TextStyleSmall_TextInputCommercialError)
            }
            view?.findViewById<TextInputLayout>(ViewIds.licensePlateInputLayout)?.error =
                    activity?.getString(R.string.error_license_plate_empty)
            return false
        }

        // The format check runs only when the setting is true; a null setting, not yet loaded,
        // skips it. An exception inside this block is printed and validation goes on to the
        // jurisdiction check.
        try {
            // Plates may only hold letters and digits when the settings require it
            if (viewModel.isAlphanumericPlateRequired() == true) {
                val plate = view?.findViewById<TextInputEditText>(ViewIds.licensePlateEditText)?.text.toString()
                // matches needs the whole string to consist of ASCII letters and digits. "AB12"
                // passes, while "AB-12" or "AB 12" fails with the symbols-and-spaces error.
                if (!Regex("[a-zA-Z0-9]*").matches(plate)) {
                    view?.findViewById<TextInputLayout>(ViewIds.licensePlateInputLayout)?.error =
                            activity?.getString(R.string.error_license_plate_symbols_spaces)
                    return false
                }
                view?.findViewById<TextInputLayout>(ViewIds.licensePlateInputLayout)?.error = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both the displayed state text and the view model's jurisdiction value must be present.
        // Either one missing falls through to the state error below.
        if (!view?.findViewById<TextView>(ViewIds.stateProvinceText)?.text.isNullOrEmpty() &&
                viewModel.jurisdiction().value != null) {
            return true
        }

        // Shows the missing-state message and turns the divider to the error colour; clearErrors
        // undoes both.
        view?.findViewById<TextView>(ViewIds.stateProvinceError)?.text =
                activity?.getString(R.string.error_state_province_empty)
        view?.findViewById<View>(ViewIds.stateProvinceDivider)?.setBackgroundColor(
                ContextCompat.getColor(
                        activity as Context,
                        R.color.error
                )
        )
        return false
    }

    private fun onStateClicked() {
        openJurisdictionSearch()
    }

    /**
     * The country code comes straight from the arguments and may be null. Every click pushes a new
     * search screen and adds a new results subscription to disposables.
     */
    private fun openJurisdictionSearch() {
        val jurisdictionSearchController = JurisdictionSearchFragment.newInstance(args.getString("COUNTRY_CODE"))
        router.pushController(
                RouterTransaction.with(jurisdictionSearchController)
                        .withHorizontalTransition(false)
        )
        disposables
                .addSafely(
                        jurisdictionSearchController.resultsFlow.subscribe {
                            onJurisdictionSelected(
                                    jurisdictionSearchController,
                                    it
                            )
                        }
                )
    }

    /**
     * Setting the jurisdiction on the view model updates the shown text through the jurisdiction
     * observer registered in onAttach. The search screen is then closed and focus is requested on
     * the nickname field again.
     */
    private fun onJurisdictionSelected(
        jurisdictionSearchController: JurisdictionSearchFragment,
        jurisdiction: JurisdictionResult
    ) {
        view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.focusAndShowKeyboard()
        viewModel.setJurisdiction(
                jurisdiction
        )
        jurisdictionSearchController.close()
        view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.requestFocus()
    }

    private fun setLoadingState(
        view: View,
        isActive: Boolean
    ) {
        // Only the save button shows the loading state; the delete button is left as it is.
        view.findViewById<LoadingButton>(ViewIds.saveButton)?.setLoading(isActive)
    }

    /**
     * A success sets vehicleSaved to true and passes the saved id to the shared view model; the id
     * is null when the resource has no data. It then shows an "edited" or "added" message, chosen
     * by vehicleId, and closes.
     */
    private fun onSaveResult(resource: Resource<Vehicle>) {
        when (resource.status) {
            Status.SUCCESS -> {
                vehicleSharedViewModel.vehicleSaved().value = true
                vehicleSharedViewModel.setSavedVehicleId(resource.data?.id)
                activity?.let {
                    val resId =
                            (if (vehicleId != null) R.string.vehicle_edited else R.string.vehicle_added)
                    ShowErrorMessage.create(it.resources.getString(resId)).also {
                        showMessage(it)
                    }
                }
                close()
            }
            Status.ERROR -> showError(R.string.vehicle_update_failed)
            else -> {
            }
        }
    }

    /**
     * The jurisdiction is rebuilt from the vehicle's subdivision, which is split on "-" and its
     * second part kept. "US-NY" becomes "NY", giving JurisdictionResult(name, "NY", countryCode).
     * A subdivision without a hyphen, such as "NY", gives "". Only a null subdivision takes the
     * fallback, which puts countryCode second and null third.
     */
    private fun populateFields(vehicle: Vehicle) {
        vehicle.jurisdiction.let { vehicleJurisdiction ->
            viewModel.setJurisdiction(
                    vehicleJurisdiction.subdivision?.split("-")
                            ?.elementAtOrElse(1) { "" }
                            ?.let { subdivisionCode ->
                                JurisdictionResult(
                                        vehicleJurisdiction.name,
                                        subdivisionCode,
                                        vehicleJurisdiction.countryCode
                                )
                            }
                            ?: run {
                                JurisdictionResult(
                                        vehicleJurisdiction.name,
                                        vehicleJurisdiction.countryCode,
                                        null
                                )
                            })
        }

        // The fields are filled after the jurisdiction is set; nothing is written when no view is
        // attached.
        view?.findViewById<TextInputEditText>(ViewIds.licensePlateEditText)?.setText(vehicle.licensePlateNumber)
        view?.findViewById<TextInputEditText>(ViewIds.nicknameEditText)?.setText(vehicle.nickname)
    }

    /**
     * The commercial flag from the arguments picks one of two layouts. Both must contain every
     * view id that this class looks up.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return if (args.getBoolean("isCommercialZoneSelected")) {
            inflater.inflate(R.layout.view_vehicle_commercial, container, false)
        } else {
            inflater.inflate(R.layout.view_vehicle, container, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // releaseResources runs after the base class has finished its own teardown.
        releaseResources()
    }

    /**
     * Injection must come before initJurisdiction, which reads viewModel and preferences. A
     * missing activity throws at this point instead of leaving vehicleSharedViewModel
     * uninitialised.
     */
    override fun initPayments() {
        super.initPayments()

        Injector.inject(this)
        initJurisdiction()

        vehicleSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        tintColor =
                ThemeColors.getTintColor(activity as Context, args.getBoolean("isCommercialZoneSelected"))

        // Settings are only loaded while the plate rule is still unknown
        if (viewModel.isAlphanumericPlateRequired() == null) {
            viewModel.appSettings()
                    .reObserve(
                            this,
                            resourceObserver
                    )
        }
    }

    /**
     * A country code in the arguments wins, and its state may be null. Otherwise both stored
     * preference values must be non-empty. If neither holds, no jurisdiction is preloaded and the
     * user must pick one.
     */
    private fun initJurisdiction() {
        val countryCode = args.getString("COUNTRY_CODE")

        if (countryCode != null) {
            observeJurisdiction(
                    countryCode,
                    args.getString("STATE")
            )
        } else if (!preferences.countryCode.isNullOrEmpty() && !preferences.stateCode.isNullOrEmpty()) {
            observeJurisdiction(
                    preferences.countryCode!!,
                    preferences.stateCode
            )
        }
    }

    private fun observeJurisdiction(
        countryCode: String,
        state: String?
    ) {
        // The jurisdiction list is loaded first. onJurisdictionReady then asks for the specific
        // country and state.
        viewModel.loadJurisdictions()
                .observe(this) { resource -> onJurisdictionReady(
                        countryCode,
                        state,
                        resource
                ) }
    }

    private fun onJurisdictionReady(
        countryCode: String,
        state: String?,
        resource: Resource<Void>?
    ) {
        // Only SUCCESS triggers the lookup; loading, error and null emissions are ignored.
        if (resource?.status == Status.SUCCESS) {
            viewModel.loadJurisdiction(
                    countryCode,
                    state
            )
        }
    }

    private fun onPreferencesLoaded(resource: Resource<AppSettings>) {
        when (resource.status) {
            // The setting is stored only on success with a non-null value. Otherwise it stays null
            // and validateInput skips the plate-format check.
            Status.SUCCESS -> resource.data?.requiresAlphanumericPlates()?.let { viewModel.setAlphanumericPlateRequired(it) }
            else -> {
            }
        }
    }
}
