/*
 * Drives the phone-number step of login: it binds the phone field, country picker, continue button
 * and an optional email-login link, and shows the view model's error and loading state. Submitting
 * reads the field's ISO and formatted number and stores the ISO. It then either opens the code
 * screen at once or first requests a phone login and navigates only when that succeeds. The chosen
 * country lives in currentCountryIso, which outlives view rebinds and is pushed into the flag icon
 * and the field by onCountrySelected. Two flags in args track the Facebook alert, so a dismissed
 * alert does not come back.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.flags.FlagUtils
import app.di.Injector
import app.login.PhoneLoginViewModel.LoginError.INPUT
import app.login.PhoneLoginViewModel.LoginError.SERVER
import app.login.country.CountrySelectController.CountrySelectedListener
import app.navigation.LoginNavigator
import app.navigation.MainNavigationEventHandler
import app.payment2.BasePaymentController
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.clicks
import app.sessions.ui.focusAndShowKeyboard
import app.sessions.ui.hideKeyboard
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject

/**
 * Login screen controller that also receives the result of the country picker through
 * CountrySelectedListener.
 */
class GetStartedPhoneController : BasePaymentController, CountrySelectedListener {
    constructor() : super()

    /**
     * The args bundle carries FB_AVAILABLE, set by newInstance, and SHOWING_FACEBOOK_ALERT, set
     * and cleared by this controller.
     */
    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var viewModel: PhoneLoginViewModel
    @Inject
    lateinit var onBoardingNavigationHandler: LoginNavigator
    @Inject
    lateinit var mainNavigationHandler: MainNavigationEventHandler
    @Inject
    lateinit var preferences: OperatorLoginPreferenceUtil

    /**
     * Kept so onViewUnbound can dismiss a dialog that is still open.
     */
    private var facebookAlertDialog: AlertDialog? = null
    /**
     * Set once on the first bind, from the stored user ISO or, if that is empty, the operator
     * preference; later changed only by onCountrySelected.
     */
    private lateinit var currentCountryIso: String
    override val screenName: String get() = "login_screen_phone"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_get_started_phone, container, false)

    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    override fun onViewBound(view: View) = with(view) {
        super.onViewBound(view)
        setupToolbar(findViewById(ViewIds.toolbar))
        // Kept across rebinds, so a country picked on the country screen survives coming back.
        if (!::currentCountryIso.isInitialized) currentCountryIso = viewModel.getUserIso().ifEmpty { viewModel.getOperatorLoginPreference() }
        // Cleared before observing, so an error left from an earlier attempt is not applied again
        // when the observer attaches.
        viewModel.clearError()
        bindPhoneViews(view)
        setupEmailButton(view)
        // SERVER opens the server-error display; INPUT puts the message on the input layout and
        // hides the helper text, which clearPhoneError shows again; null and other values do
        // nothing.
        reObserve(viewModel.error, this@GetStartedPhoneController) {
            it?.let {
                when (it) {
                    SERVER -> showServerError()
                    INPUT -> {
                        val message = this@GetStartedPhoneController.resources?.getString(R.string.invalid_phone_number) ?: ""
                        findViewById<TextInputLayout>(ViewIds.phoneNumberInputLayout).error = message
                        findViewById<TextView>(ViewIds.phoneHelperText)?.visibility = View.INVISIBLE
                    }
                    else -> {
                    }
                }
            }
        }

        reObserve(viewModel.loading, this@GetStartedPhoneController) {
            // A null loading value counts as not loading.
            findViewById<LoadingButton>(ViewIds.continueButton).isLoading = it == true
        }

        // Prefills the number stored after the last successful request, which setUserPhone saves
        // without the country code.
        findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).setText(viewModel.getUserPhone())
        // A country the user already submitted wins over the operator preference (see above). This
        // also focuses the number field and opens the keyboard. Posted: the controller's view is
        // set only once onViewBound has returned.
        post { onCountrySelected(currentCountryIso) }

        // Only a controller built with fbAvailable = true shows the alert, and only until one of
        // its buttons clears the flag.
        if (args.getBoolean(FB_AVAILABLE)) {
            showFacebookAlert()
        }

        // Consume the system window insets instead of passing them on to child views.
        view.setOnApplyWindowInsetsListener { _, insets -> insets.consumeSystemWindowInsets() }
    }

    private fun showFacebookAlert() {
        // Stops a second dialog from stacking on one already marked as showing.
        if (args.getBoolean(SHOWING_FACEBOOK_ALERT)) return
        activity?.let {
            val builder = MaterialAlertDialogBuilder(it)
            val inflater = it.layoutInflater
            // The controller view is passed only for layout parameters; attachToRoot is false, so
            // the dialog view is not added to it.
            val dialogLayout = inflater.inflate(R.layout.view_facebook_alert, view as? ViewGroup, false)

            facebookAlertDialog = builder.setView(dialogLayout).create()
            facebookAlertDialog?.show()
            args.putBoolean(SHOWING_FACEBOOK_ALERT, true)

            setupFacebookAlertButtons(dialogLayout, facebookAlertDialog, it)
        }
    }

    private fun setupFacebookAlertButtons(dialogLayout: View, dialog: AlertDialog?, activity : Activity) {
        val confirmButton: LoadingButton = dialogLayout.findViewById(R.id.confirm)
        val supportButton: LoadingButton = dialogLayout.findViewById(R.id.support)
        bindAlertButtons(confirmButton, supportButton, activity, dialog)
    }

    /**
     * Both buttons clear both flags, so the alert is not shown again on later binds. The support
     * button also opens a mail share.
     */
    private fun bindAlertButtons(confirmButton: LoadingButton, supportButton: LoadingButton, activity: Activity, dialog: AlertDialog?) {
        confirmButton.button?.setOnClickListener {
            args.putBoolean(FB_AVAILABLE, false)
            args.putBoolean(SHOWING_FACEBOOK_ALERT, false)
            dialog?.dismiss()
        }
        supportButton.button?.setOnClickListener {
            args.putBoolean(FB_AVAILABLE, false)
            args.putBoolean(SHOWING_FACEBOOK_ALERT, false)
            dialog?.dismiss()

            // A plain-text ACTION_SEND with a fixed recipient and subject, wrapped in a chooser so
            // the user picks the sending app.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Facebook login migration")
            activity.startActivity(Intent.createChooser(intent, ""))
        }
    }

    private fun bindPhoneViews(view: View) = with(view) {
        disposables.addIfNotNull(
                findViewById<LinearLayout>(ViewIds.selectCountryLayout).clicks().subscribe {
                    // Hides the keyboard before leaving. The current ISO goes to the picker, and
                    // the pick comes back through onCountrySelected.
                    view.hideKeyboard(activity!!)
                    mainNavigationHandler.showCountrySelect(router, this@GetStartedPhoneController, currentCountryIso)
                })
        // If the button is absent, the safe-call chain gives null and nothing is subscribed.
        disposables.addIfNotNull(
                findViewById<LoadingButton>(ViewIds.continueButton).button?.clicks()?.subscribe { submitPhoneNumber() })

        findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit removes an INPUT error. The clear icon shows only for non-blank text,
                // so typing "  " leaves it hidden.
                clearPhoneError()
                findViewById<ImageView>(ViewIds.clearButton).visibility = if (sequence != null && !sequence.isBlank()) View.VISIBLE else View.INVISIBLE
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        // Returns true only for Done, so other IME actions keep their default handling.
        findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitPhoneNumber()
                view.hideKeyboard(activity!!)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        findViewById<ImageView>(ViewIds.clearButton).setOnClickListener { findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).text?.clear() }
    }

    private fun setupEmailButton(view: View) = with(view) {
        // The flag is whether the operator offers both login types; the email link is shown and
        // wired only then.
        val isUserSelected = viewModel.isBothOperatorLogin()
        findViewById<LinearLayout>(ViewIds.emailLoginLayout).visibility = if (isUserSelected) View.VISIBLE else View.GONE
        if (isUserSelected) {
            findViewById<AlphaButton>(ViewIds.emailLoginButton).apply {
                disposables.addIfNotNull(this.clicks().subscribe { onBoardingNavigationHandler.showWelcome(router) })
            }
        }
    }

    private fun submitPhoneNumber() {
        clearPhoneError()
        // The ISO is read now, before the asynchronous number callback; it is "" if the view is
        // already gone.
        val iso = view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.iso ?: ""
        view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.fetchFormattedNumber { phone ->
            viewModel.setUserIso(iso)
            // When the preference is true, navigation passes true and no login request is made
            // here. When it is false, the login is requested first and navigation passes false.
            val isShowNumpadScreen = preferences.isShowReceiveCodeScreen()
            if (isShowNumpadScreen) {
                onBoardingNavigationHandler.showPhoneLogin(router, phone!!, iso, true)
            } else {
                // deliverText supplies the number without its country code. Only that number is
                // stored, while the formatted one goes to the request and the next screen.
                view?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.deliverText { noCodePhone ->
                    viewModel.requestPhoneLogin(phone!!)
                        .observe(this, Observer { success ->
                            if (success == true) {
                                analytics.logEvent("login_type_phone")
                                viewModel.setUserPhone(noCodePhone!!)
                                onBoardingNavigationHandler.showPhoneLogin(router, phone, iso, false)
                            }
                        })
                }
            }
        }
    }

    /**
     * Undoes the INPUT branch of the error observer: it removes the field error and shows the
     * helper text again.
     */
    private fun clearPhoneError() {
        view?.findViewById<TextInputLayout>(ViewIds.phoneNumberInputLayout)?.error = null
        view?.findViewById<TextView>(ViewIds.phoneHelperText)?.visibility = View.VISIBLE
    }

    override fun onViewUnbound(view: View) {
        super.onViewUnbound(view)

        // Only SHOWING_FACEBOOK_ALERT is reset while FB_AVAILABLE stays true, so the next
        // onViewBound shows the alert again.
        if (facebookAlertDialog?.isShowing == true) {
            facebookAlertDialog?.dismiss()
            args.putBoolean(SHOWING_FACEBOOK_ALERT, false)
        }
    }

    /**
     * A null ISO is ignored. The field is stored even when no view is bound, and the next bind
     * applies it through the posted call in onViewBound.
     */
    override fun onCountrySelected(iso: String?) {
        if (iso != null) {
            currentCountryIso = iso
            view?.apply {
                this.findViewById<ImageView>(ViewIds.countryFlag)?.setImageDrawable(FlagUtils.getFlag(activity!!, iso))
                val phoneNumberEditText = findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)
                phoneNumberEditText?.iso = iso
                phoneNumberEditText?.let { it.focusAndShowKeyboard() }
            }
        }
    }

    companion object {
        private const val FB_AVAILABLE = "fbAvailable"
        private const val SHOWING_FACEBOOK_ALERT = "showingFBalert"

        /**
         * Wraps the flag in the args bundle, so it outlives the view being recreated.
         */
        fun newInstance(fbAvailable: Boolean) = GetStartedPhoneController(bundleOf(FB_AVAILABLE to fbAvailable))
    }
}
