/*
 * Lets a user set the mobile number used for SMS and switch SMS receipts and reminders on or off.
 * On attach, the controller wires the phone field, country picker, switches and buttons, then
 * observes the view model's state LiveData. Each SmsEvent received either fills the form, shows an
 * error or progress, or closes the flow. On confirm, two nested callbacks collect the formatted
 * and national forms of the number and pass them to the view model as SmsNewSettings. The typed
 * country ISO and number survive recreation through the saved-state bundle; they reach the view
 * model only through initPayments.
 */
package app.sms

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.adapter.makeGrayscale
import analytics.AnalyticsTracker
import app.login.country.CountrySelectController
import app.navigation.MainNavigationEventHandler
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.clicks
import app.flags.FlagUtils
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.user.UserType
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject

class SmsPreferencesController(
    args: Bundle
) : BasePaymentController(args), CountrySelectController.CountrySelectedListener {

    companion object {
        /**
         * Stores the user id under the "sessionId" key, which initPayments reads back, so both
         * places must keep the same key.
         */
        fun create(userId: Long): SmsPreferencesController {
            val args = Bundle()
            args.putLong("sessionId", userId)
            return SmsPreferencesController(args)
        }
    }

    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Set only by onRestoreInstanceState, and only when both saved strings are present;
     * initPayments hands it to the view model, where it stays null if no state was restored first.
     */
    private var savedPhoneArgs: SmsRestoredState? = null

    override val screenName: String = "account_SMS_settings"

    @Inject internal lateinit var viewModel: SmsViewModel

    /**
     * Created once per controller so that unobserveModel can remove the same instance that
     * observeModel added.
     */
    private val modelObserver: Observer<SmsEvent> = createModelObserver()

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        registerRouterListener()
    }

    /**
     * Views are bound before observing, so any state the LiveData delivers lands on views whose
     * listeners are already set.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        setupView(view)

        observeModel()

        this.setSoftInputResize()
    }

    private fun setupView(view: View) {
        // Seeds the field and flag with the stored ISO first, so a later state event only
        // overrides it when it carries its own ISO.
        applyDefaultIso()

        removeFrameClick(view)

        bindCountryPicker(view)

        bindViews(view)

        bindCancelButton(view.findViewById<Button>(ViewIds.btnCancel))

        bindSwitchListeners()
    }

    /**
     * Each toggle only logs an analytics event; the switch values are read later, when settings
     * are submitted.
     */
    private fun bindSwitchListeners() {
        val switchReceipts = view?.findViewById<SwitchCompat>(ViewIds.swReceipts)
        switchReceipts?.setOnCheckedChangeListener { _, checked ->
            if (checked) analytics.event("account_SMS_receipts_on")
            else analytics.event("account_SMS_receipts_off")
        }

        val switchReminders = view?.findViewById<SwitchCompat>(ViewIds.swReminders)
        switchReminders?.setOnCheckedChangeListener { _, checked ->
            if (checked) analytics.event("account_SMS_reminders_on")
            else analytics.event("account_SMS_reminders_off")
        }

    }

    private fun bindViews(view: View) {
        val phoneTextView = view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)
        val clearButton = view.findViewById<ImageView>(ViewIds.btnClear)

        bindPhoneField(phoneTextView)
        bindClearButton(clearButton, phoneTextView)

        val receiptsSwitch = view.findViewById<SwitchCompat>(ViewIds.swReceipts)
        val remindersSwitch = view.findViewById<SwitchCompat>(ViewIds.swReminders)

        val confirmButton = view.findViewById<Button>(ViewIds.btnConfirm)
        bindConfirmButton(confirmButton, phoneTextView, receiptsSwitch, remindersSwitch)
    }

    /**
     * Clears any click handler on the outer frame container.
     */
    private fun removeFrameClick(view: View) {
        val frameContainer = view.findViewById<FrameLayout>(ViewIds.frameContainer)
        frameContainer.setOnClickListener(null)
    }

    /**
     * For a PHONE user the number is locked, since it identifies that account. The switch
     * listeners are detached before isChecked is set because CompoundButton fires its listener on
     * programmatic changes; without this, loading saved settings would log spurious on/off
     * analytics events. They are rebound afterwards.
     */
    private fun applyPreferencesModel(model: SmsUiState) {
        if (model.userType === UserType.PHONE) {
            disablePhoneEditing()
        }

        setIsoOrDefault(model.userIso)

        setPhoneText(model.mobileNationalNumber)

        view?.findViewById<SwitchCompat>(ViewIds.swReceipts)?.setOnCheckedChangeListener(null)
        view?.findViewById<SwitchCompat>(ViewIds.swReminders)?.setOnCheckedChangeListener(null)
        view?.findViewById<SwitchCompat>(ViewIds.swReceipts)?.isChecked = model.isSmsReceiptsEnabled
        view?.findViewById<SwitchCompat>(ViewIds.swReminders)?.isChecked = model.isSmsRemindersEnabled
        bindSwitchListeners()
    }

    /**
     * Same as applyPreferencesModel for a restored form state, but without touching the switches,
     * so their current positions are kept.
     */
    private fun applyUserModel(model: RestoredSmsState) {
        if (model.userType === UserType.PHONE) {
            disablePhoneEditing()
        }

        setIsoOrDefault(model.countryIso)

        setPhoneText(model.phone)
    }

    /**
     * Opens country selection with the field's current ISO; the result comes back through
     * onCountrySelected, since this controller is passed as the listener.
     */
    private fun bindCountryPicker(view: View) {
        val countryPicker = view.findViewById<LinearLayout>(ViewIds.selectCountryLayout)
        compositeDisposable.addIfNotNull(countryPicker.clicks()
                .subscribe { mainNavigationEventHandler.showCountrySelection(router, this, view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).iso) })
    }

    /**
     * A null or empty ISO falls back to the view model's stored ISO; for example, a restored state
     * with countryIso "" shows the stored country instead of a blank flag.
     */
    private fun setIsoOrDefault(iso: String?) {
        if (iso == null || iso.isEmpty()) {
            applyDefaultIso()
        } else {
            setIso(iso)
        }
    }

    private fun bindConfirmButton(confirmButton: View, phoneTextView: PhoneNumberEditText, swReceipts: SwitchCompat, swReminders: SwitchCompat) {
        confirmButton.setOnClickListener { submitPhone(phoneTextView, swReceipts, swReminders) }
    }

    /**
     * Starts a two-step callback chain: PhoneCodeListener gets the number with its code, then
     * PhoneNationalListener gets the national form and saves.
     */
    private fun submitPhone(phoneTextView: PhoneNumberEditText, swReceipts: SwitchCompat, swReminders: SwitchCompat) {
        phoneTextView.fetchFormattedNumber(PhoneCodeListener(phoneTextView, swReceipts, swReminders, this))
    }

    private fun bindCancelButton(cancelButton: View) {
        compositeDisposable.addIfNotNull(cancelButton.clicks().subscribe { dismissFlow() })
    }

    /**
     * A blank field shows a white section background and any text makes it transparent; the
     * afterTextChanged and beforeTextChanged hooks are intentionally empty.
     */
    private fun bindPhoneField(phoneTextView: PhoneNumberEditText) {
        phoneTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isBlank()) {
                    setSectionBackgroundWhite()
                } else {
                    clearSectionBackground()
                }
            }
        })
        // Focusing or tapping the field reapplies resize mode so the keyboard does not cover the
        // input.
        phoneTextView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSoftInputResize()
            }
        }
        phoneTextView.setOnClickListener { setSoftInputResize() }
    }

    private fun bindClearButton(clearButton: ImageView, phoneTextView: PhoneNumberEditText) {
        clearButton.setOnClickListener {
            phoneTextView.text?.clear()
        }
    }

    /**
     * An empty string clears the existing text rather than setting "", which also leaves the
     * editable object in place.
     */
    private fun setPhoneText(newState: String) {
        if (newState.isEmpty()) {
            view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.text?.clear()
        } else {
            view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.setText(newState)
        }
    }

    private fun setSectionBackgroundWhite() {
        // The activity check guards the activity!! needed to resolve the colour resource.
        if (activity != null) {
            view?.findViewById<View>(ViewIds.phoneInputBackground)
                ?.setBackgroundColor(ContextCompat.getColor(activity!!,
                                                        R.color.white))
        }
    }

    private fun clearSectionBackground() {
        if (activity != null) {
            view?.findViewById<View>(ViewIds.phoneInputBackground)?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Returns early when there is no view. Android O and later take the int form of setFocusable,
     * while older levels instead turn off focus in touch mode on the flag image and the field. The
     * focus listeners call clearFocus on the root view so any focus that still arrives is dropped,
     * and the picker is made non-clickable so the country cannot change.
     */
    private fun disablePhoneEditing() {
        val view = view ?: return
        TextViewCompat.setTextAppearance(view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText),
                                                  R.style.CustomDeselectedCaptions)

        view.findViewById<ImageView>(ViewIds.countryButtonImage)?.makeGrayscale()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.setFocusable(View.NOT_FOCUSABLE)
            view.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.findViewById<ImageView>(ViewIds.countryButtonImage)?.isFocusableInTouchMode =
                false
            view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.isFocusableInTouchMode =
                false
        }

        view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.setOnFocusChangeListener { _, _ ->
            clearFocusOnLayoutFocus(view)
        }
        view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.setOnFocusChangeListener { _, _ ->
            clearFocusOnPhoneFocus(view)
        }

        view.findViewById<ImageView>(ViewIds.countryButtonImage)?.setOnFocusChangeListener { _, _ ->
            clearFocusOnIconFocus(view)
        }

        view.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.isClickable = false
        view.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.isFocusable = false

        hideClearButton()

        view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.isEnabled = false

        // The phone layout's focusability is applied again here, after the field has been
        // disabled, with the same split by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            view.findViewById<LinearLayout>(ViewIds.phoneLayout)?.setFocusableInTouchMode(false)
        }

        view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.customHint = ""
    }

    private fun clearFocusOnIconFocus(view: View) {
        view.clearFocus()
    }

    private fun clearFocusOnLayoutFocus(view: View) {
        view.clearFocus()
    }

    private fun clearFocusOnPhoneFocus(view: View) {
        view.clearFocus()
    }

    /**
     * Removing the listener and hiding the button stops the number from being cleared once editing
     * is locked; INVISIBLE keeps its space in the layout.
     */
    private fun hideClearButton() {
        view?.findViewById<ImageView>(ViewIds.btnClear)?.setOnClickListener(null)

        view?.findViewById<ImageView>(ViewIds.btnClear)?.visibility = View.INVISIBLE
    }

    /**
     * Also used by the Close event, so after closing no further state events reach this
     * controller's views.
     */
    private fun dismissFlow() {
        registerRouterListener()
        unobserveModel()
    }

    /**
     * Handles one event at a time: form states fill the views, errors show a message, progress
     * events toggle the spinner and Close ends the flow; null and other event types are ignored.
     */
    private fun createModelObserver(): Observer<SmsEvent> {
        return Observer<SmsEvent> { smsEvent: SmsEvent? ->
            when (smsEvent) {
                is SmsUiState -> {
                    applyPreferencesModel(smsEvent)
                }
                is RestoredSmsState -> {
                    applyUserModel(smsEvent)
                }
                is PhoneNumRequiredError ->
                    showErrorMessage(R.string.sms_mobile_num_required_error)
                is NetworkError ->
                    showServerError()
                is ShowProgress -> {
                    showProgress()
                }
                is HideProgress -> {
                    hideProgress()
                }
                is Close -> {
                    dismissFlow()
                }
                else -> {
                }
            }
        }
    }

    private fun observeModel() {
        // Tied to this controller's lifecycle, so updates arrive only while it is in an active
        // lifecycle state.
        viewModel.state.observe(this, modelObserver)
    }

    private fun unobserveModel() {
        viewModel.state.removeObserver(modelObserver)
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.INVISIBLE
    }

    /**
     * A null result from the picker leaves the current ISO unchanged, while an empty one falls
     * back to the stored default.
     */
    override fun onCountrySelected(iso: String?) {
        if (iso != null) {
            setIsoOrDefault(iso)
        }
    }

    /**
     * Updates the field's ISO and the flag image together so they always show the same country;
     * the flag lookup needs the activity, which is asserted non-null.
     */
    private fun setIso(iso: String) {
        view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.let { editText ->
            editText.iso = iso
        }
        view?.findViewById<ImageView>(ViewIds.countryButtonImage)?.let { imageView ->
            imageView.setImageDrawable(FlagUtils.getFlagDrawable(activity!!,
                                                                   iso))
        }
    }

    private fun applyDefaultIso() {
        setIso(viewModel.getStoredCountryIso())
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflated with attachToRoot false; the container attaches the returned view itself.
        val view = inflater.inflate(R.layout.view_sms_preferences, container, false)
        return view
    }

    /**
     * Hands the view model the user id from the arguments and any form state restored earlier,
     * after injecting analytics.
     */
    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.inject(this)
        viewModel.setUserId(args.getLong("sessionId"))
        viewModel.setRestoredState(savedPhoneArgs)
    }

    /**
     * State is restored only when both keys are present; the values written by onSaveInstanceState
     * are never null, so when there was no view the result is an SmsRestoredState of two empty
     * strings.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val iso: String? = savedInstanceState.getString("countryIso")
        val phoneNumber: String? = savedInstanceState.getString("phone")
        if (iso != null && phoneNumber != null) {
            savedPhoneArgs = SmsRestoredState(iso, phoneNumber)
        }
    }

    /**
     * Saves what is currently typed, not the view model's values, so unsaved edits survive
     * recreation; with no view, empty strings are saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val iso: String = view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.iso ?: ""
        val phoneNumber = view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.text?.toString() ?: ""
        outState.putString("countryIso", iso)
        outState.putString("phone", phoneNumber)
    }

    /**
     * Holds the field, both switches and the controller so the save can be completed after the
     * asynchronous number lookups.
     */
    private class PhoneCodeListener(private val text: PhoneNumberEditText,
                                    private val swReceipts: SwitchCompat,
                                    private val swReminders: SwitchCompat,
                                    private val controller: SmsPreferencesController) :
        (String?) -> Unit {

        /**
         * Keeps the number with its code and asks the field for its national form next.
         */
        override operator fun invoke(phoneWithCode: String?) {
            this.text.deliverText(PhoneNationalListener(this.text,
                                                                                phoneWithCode,
                                                                                swReceipts,
                                                                                swReminders,
                                                                                this.controller))
        }

        private class PhoneNationalListener(private val text: PhoneNumberEditText,
                                            private val phoneWithCode: String?,
                                            private val swReceipts: SwitchCompat,
                                            private val swReminders: SwitchCompat,
                                            private val controller: SmsPreferencesController) :
            (String?) -> Unit {

            /**
             * The switch positions are read now, when the callback runs, not when confirm was
             * tapped. A null national number throws at the !! assertion. The second value joins
             * the field's prePreFix with phoneWithCode as plain string concatenation.
             */
            override operator fun invoke(phoneNational: String?) {

                val preferences = SmsNewSettings(phoneNational!!,
                                                 text.prePreFix + phoneWithCode,
                                                 swReceipts.isChecked,
                                                 swReminders.isChecked)

                this.controller.viewModel.saveSettings(preferences)
            }
        }
    }

}
