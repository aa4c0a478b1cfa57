/*
 * Runs the PIN screen for signing in, creating a PIN, confirming it and resetting it, with the
 * current AuthStep held in the injected AuthViewModel. onAttach sets the starting step from the
 * argument bundle and then observes step, error, valid, completed and loading; step changes
 * relabel the screen through applyMode and error changes go through showError. Digits typed into
 * the hidden secure input field are mirrored into the CodeField, and its code stream feeds
 * viewModel.onInputChanged. Submission goes through submitForMode, which either moves Create to
 * ConfirmRegister and Reset to ConfirmReset, or calls authenticate, createUser or resetPin. A
 * completed login either navigates at once or first loads and stores unaccepted terms documents,
 * then opens main.
 */
package app.auth

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import app.auth.AuthViewModel.AuthStep
import app.navigation.LoginNavigator
import app.payment2.BasePaymentController
import app.preferences.OperatorLoginPreferenceUtil
import app.sessions.ui.addIfNotNull
import app.sessions.ui.addTextChangeListener
import app.sessions.ui.focusAndShowKeyboard
import app.sessions.ui.throttledClicks
import app.tracking.ScreenTracker
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.reactivex.disposables.Disposable
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.codeentry.CodeField
import javax.inject.Inject
import legal.TermsViewModel

class PinEntryController(bundle: Bundle) : BasePaymentController(bundle) {

    @Inject
    lateinit var navigationEventHandler: LoginNavigator
    @Inject
    lateinit var termsViewModel: TermsViewModel
    /**
     * The cast is non-null, so a bundle without a Method under EXTRA_METHOD makes construction
     * throw; the value is passed to every view-model call and picks the route in
     * onAccountErrorConfirmed.
     */
    private val authMethod = args.getSerializable(EXTRA_METHOD) as Method
    @Inject
    lateinit var preferences: OperatorLoginPreferenceUtil
    /**
     * The identifier is required, so a bundle built without it fails when the controller is
     * created rather than later at submission.
     */
    private var identifier = args.getString(EXTRA_VALUE)
        ?: throw IllegalArgumentException("Value should not be null")
    private var tempPassword = args.getString(EXTRA_TEMP_PASSWORD)
    /**
     * When true, the reset button opens the account-error dialog instead of the reset flow.
     */
    private var fromAutoLogin = args.getBoolean(EXTRA_FROM_LOGIN)
    /**
     * Kept apart from the other subscriptions so that entering Enter mode again disposes the old
     * reset-click subscription before it subscribes anew, leaving one live handler per click.
     */
    private var resetClicks: Disposable? = null
    override val screenName = "login_enter_pin"

    /**
     * Clears both the CodeField and the hidden input on every step change, so a PIN typed for
     * Create is gone when ConfirmRegister starts. The Create branch sets only the button text and
     * hides reset, so the title and instruction keep whatever the layout or the previous step left
     * there.
     */
    private fun applyMode(view: View, mode: AuthStep) {
        view.findViewById<CodeField>(R.id.pin_field).clear()
        view.findViewById<EditText>(R.id.secure_input_field).text.clear()

        when (mode) {
            AuthStep.Enter -> {
                view.findViewById<TextView>(R.id.instruction_text).text = activity?.getString(R.string.enter_pin_instruction)
                view.findViewById<TextView>(R.id.page_title).text = activity?.getString(R.string.login)
                view.findViewById<LoadingButton>(R.id.action_button).buttonText = activity?.getString(R.string.button_login)
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.VISIBLE
                view.findViewById<AlphaButton>(R.id.resetButton).text = activity?.resources?.getString(R.string.reset_pin)
                resetClicks?.dispose()
                resetClicks = view.findViewById<AlphaButton>(R.id.resetButton).throttledClicks()
                    .subscribe(
                        {
                            onResetClicked()
                        }
                    )
                // The subscription is registered with the controller's disposables so that it is
                // released along with the others; resetClicks only tracks the latest one.
                disposables.addIfNotNull(resetClicks)
            }
            AuthStep.Create -> {
                view.findViewById<LoadingButton>(R.id.action_button).buttonText = activity?.getString(R.string.button_text_continue)
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
            AuthStep.ConfirmRegister, AuthStep.ConfirmReset -> {
                view.findViewById<TextView>(R.id.page_title).text = activity?.getString(R.string.page_title_confirm_pin)
                view.findViewById<TextView>(R.id.instruction_text).text = activity?.getString(R.string.confirm_pin_instructions)
                view.findViewById<LoadingButton>(R.id.action_button).buttonText = activity?.getString(R.string.confirm)
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
            AuthStep.Reset -> {
                view.findViewById<TextView>(R.id.instruction_text).text = activity?.getString(R.string.reset_pin_instruction)
                view.findViewById<TextView>(R.id.page_title).text = activity?.getString(R.string.reset_pin)
                view.findViewById<LoadingButton>(R.id.action_button).buttonText = activity?.getString(R.string.reset_pin)
                // Entering Reset removes any inline error left over from an earlier attempt, such
                // as the wrong-PIN message from Enter.
                showError(null)
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
        }
    }

    private fun onResetClicked() {
        // Auto-login sessions get the account-error dialog and return before the analytics event
        // and the reset dialog.
        if (fromAutoLogin) {
            showAccountError()
            return
        }
        analytics.logEvent("login_reset_pin")
        val b = activity?.let {
            MaterialAlertDialogBuilder(it)
        }
        // Continue dismisses the dialog and moves the step to Reset; Cancel only cancels the
        // dialog and leaves the step as it was.
        b?.setPositiveButton(R.string.button_text_continue) { dialog, id -> onResetConfirmed(dialog, id) }
        b?.setNegativeButton(R.string.cancel) { dialog, id -> onResetCancelled(dialog, id) }
        val dialogView: View = View.inflate(activity!!, R.layout.view_pin_reset_dialog, null)
        b?.setView(dialogView)
            ?.create()?.show()
    }

    private fun onResetConfirmed(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        // The posted step reaches the step observer, which runs applyMode for Reset and clears the
        // fields.
        viewModel.step.postValue(AuthStep.Reset)
    }

    private fun onResetCancelled(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    /**
     * Makes the hidden field numeric and masked, focuses it with the keyboard, moves the cursor to
     * the end of any existing text and mirrors each text change into the CodeField. It runs on
     * every focus change of that field.
     */
    private fun setupPinField() {
        // Numeric input with masked characters
        view?.findViewById<EditText>(R.id.secure_input_field)?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        view?.findViewById<EditText>(R.id.secure_input_field)?.let {
            it.focusAndShowKeyboard()
        }
        view?.findViewById<EditText>(R.id.secure_input_field)?.text?.let {
            view?.findViewById<EditText>(R.id.secure_input_field)?.setSelection(it.length)
        }
        view?.findViewById<EditText>(R.id.secure_input_field)?.let {
            // Blank text (null, empty or whitespace) clears the CodeField instead of calling
            // setCode, so deleting the last digit empties the shown code.
            it.addTextChangeListener { s, _, _, _ ->
                if (!s.isNullOrBlank()) {
                    view?.findViewById<CodeField>(R.id.pin_field)?.setCode(s)
                } else {
                    view?.findViewById<CodeField>(R.id.pin_field)?.clear()
                }
            }
        }
    }

    private fun onModeChanged(view: View, mode: AuthStep) {
        applyMode(view, mode)
    }

    private fun onErrorChanged(error: Exception?) {
        showError(error)
    }

    /**
     * Called on every emission of viewModel.valid; only true submits, and only in Enter, Create
     * and ConfirmRegister. In Reset or ConfirmReset a valid PIN waits for the button or the Done
     * key.
     */
    private fun onValidationResult(valid: Boolean?) {
        if (valid != true) {
            return
        }

        when (viewModel.step.value) {
            AuthStep.Enter, AuthStep.Create, AuthStep.ConfirmRegister -> submitForMode()
            else -> {}
        }
    }

    /**
     * A false or null result is ignored. When the onboarding preference is set, Enter opens main
     * and every other step shows payments; otherwise success hands off to the terms check.
     */
    private fun onAuthResult(authenticated: Boolean?) {
        if (authenticated == true && preferences.isSetupProfileScreenDuringOnboarding()) {
            if (viewModel.step.value == AuthStep.Enter) {
                navigationEventHandler.openMain(router)
            } else {
                navigationEventHandler.showPayments(router)
            }
        } else if (authenticated == true) {
            // termsObserver sends each terms resource to handleTermsResource, which drives the
            // loading state and the final navigation.
            termsViewModel.unacceptedDocuments.reObserve(this, termsObserver)
        }
    }

    /**
     * Every code the CodeField emits goes to the view model as the current input.
     */
    private fun onCodeEntered(code: String) {
        viewModel.onInputChanged(code)
    }

    /**
     * Asks the view model to validate, then reads valid straight afterwards and submits only if it
     * is true at that moment.
     */
    private fun onContinueClicked() {
        viewModel.validateInput(true)
        if (viewModel.valid.value == true) {
            submitForMode()
        }
    }

    /**
     * A null loading value counts as not loading.
     */
    private fun onLoadingChanged(view: View, loading: Boolean?) {
        view.findViewById<LoadingButton>(R.id.action_button).isLoading = loading ?: false
    }

    /**
     * Returning true consumes the Done action; any other action returns false so the field handles
     * it as usual.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            viewModel.validateInput(true)

            if (viewModel.valid.value == true) {
                submitForMode()
            }

            return true
        }

        return false
    }

    private fun onFieldFocusChanged(v: View, hasFocus: Boolean) {
        setupPinField()
    }

    /**
     * Wrong, invalid and mismatched input all mark the CodeField in error, show a matching message
     * and clear the hidden field so the user types again; the invalid-PIN text is formatted with
     * exp.desiredLength. Null clears the error state.
     */
    private fun showError(exp: Exception?) {
        if (exp is WrongCredentialException) {
            view?.findViewById<CodeField>(R.id.pin_field)?.setError(true)
            view?.findViewById<TextView>(R.id.error_text)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.error_text)?.text = activity?.getString(R.string.wrong_pin)
            view?.findViewById<EditText>(R.id.secure_input_field)?.text?.clear()
        } else if (exp is InvalidInputException) {
            view?.findViewById<CodeField>(R.id.pin_field)?.setError(true)
            view?.findViewById<TextView>(R.id.error_text)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.error_text)?.text =
                activity?.getString(R.string.invalid_pin, exp.desiredLength)
            view?.findViewById<EditText>(R.id.secure_input_field)?.text?.clear()
        } else if (exp is MismatchedInputException) {
            view?.findViewById<CodeField>(R.id.pin_field)?.setError(true)
            view?.findViewById<TextView>(R.id.error_text)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.error_text)?.text = activity?.getString(R.string.pin_match_error)
            view?.findViewById<EditText>(R.id.secure_input_field)?.text?.clear()
        } else if (exp == null) {
            view?.findViewById<CodeField>(R.id.pin_field)?.setError(false)
            view?.findViewById<TextView>(R.id.error_text)?.visibility = View.GONE
        } else {
            // The branch is chosen by exact message equality, so a message with any other wording
            // falls to the general server-error branch.
            if (exp.message == "Failed to retrieve account information for parker") {
                showErrorMessage(R.string.verfied_parker_token_invalid)
                registerRouterListener()
            } else {
                view?.findViewById<CodeField>(R.id.pin_field)?.setError(false)
                view?.findViewById<TextView>(R.id.error_text)?.visibility = View.GONE
                view?.findViewById<EditText>(R.id.secure_input_field)?.text?.clear()
                showServerError()
            }
        }
    }

    /**
     * Shows nothing when the controller has no activity; OK routes by authMethod, and Cancel only
     * closes the dialog.
     */
    private fun showAccountError() {
        activity?.let {
            val alertDialog = MaterialAlertDialogBuilder(it)
            alertDialog.setMessage(R.string.error_account_authentication)
                .setPositiveButton(R.string.ok) { dialog, id -> onAccountErrorConfirmed(dialog, id) }
                .setNegativeButton(R.string.cancel) { dialog, id -> onAccountErrorCancelled(dialog, id) }
            alertDialog.create().show()
        }
    }

    private fun onAccountErrorConfirmed(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        // EMAIL goes to the welcome screen, PHONE to add card and VOICE back; any other method
        // just closes the dialog.
        when (authMethod) {
            Method.EMAIL -> {
                navigationEventHandler.showWelcome(router)
            }
            Method.PHONE -> {
                navigationEventHandler.showAddCard(router)
            }
            Method.VOICE -> {
                navigationEventHandler.goBack(router)
            }
            else -> {}
        }
    }

    private fun onAccountErrorCancelled(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    /**
     * Create and Reset only save the current input through setRegionCode and post the matching
     * confirm step, whose applyMode clears the fields for the second entry. For example, typing
     * 1234 in Create saves "1234" and shows ConfirmRegister. Enter authenticates and then passes
     * null to setRegionCode; a null step does nothing.
     */
    private fun submitForMode() {
        when (viewModel.step.value) {
            AuthStep.Enter -> {
                analytics.logEvent("login_pin_login")
                viewModel.authenticate(authMethod, identifier, tempPassword)
                viewModel.setRegionCode(null)
            }
            AuthStep.Create -> {
                viewModel.step.postValue(AuthStep.ConfirmRegister)
                viewModel.setRegionCode(viewModel.input.value as String?)
            }
            AuthStep.ConfirmRegister -> {
                viewModel.createUser(authMethod, identifier, tempPassword)
            }
            AuthStep.Reset -> {
                viewModel.step.postValue(AuthStep.ConfirmReset)
                viewModel.setRegionCode(viewModel.input.value as String?)
            }
            AuthStep.ConfirmReset -> {
                viewModel.resetPin(authMethod, identifier, tempPassword)
            }
            else -> {}
        }
    }

    /**
     * Kept as a field so that reObserve gets the same observer instance on each successful login.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> { resource: Resource<List<TermsAndConditions>> ->
        handleTermsResource(resource)
    }

    /**
     * Every final status clears loading. A SUCCESS with data stores the documents and opens main
     * when that job completes, which a coroutine Job does whether it succeeds, fails or is
     * cancelled. A SUCCESS without data and any ERROR open main at once, and LOADING turns on the
     * button spinner.
     */
    private fun handleTermsResource(resource: Resource<List<TermsAndConditions>>) {
        when (resource.status) {
            Status.SUCCESS -> {
                viewModel.loading.postValue(false)
                if (resource.data != null) {
                    termsViewModel.insertUnacceptedDocuments(resource.data!!)
                        .invokeOnCompletion {
                            navigationEventHandler.openMain(router)
                        }
                } else {
                    navigationEventHandler.openMain(router)
                }
            }
            Status.ERROR -> {
                viewModel.loading.postValue(false)
                navigationEventHandler.openMain(router)
            }
            Status.LOADING -> viewModel.loading.postValue(true)
            else -> {}
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        setupToolbar(toolbar, showNavigation = true)

        // EXTRA_MODE holds an ordinal that indexes values(). A missing key reads as 0, the first
        // AuthStep constant, and an ordinal outside the range throws.
        val mode = AuthStep.values()[args.getInt(EXTRA_MODE)]

        // The step is set before the observer is added, so the first value the observer gets is
        // the starting mode and applyMode labels the screen at once.
        viewModel.step.value = mode
        viewModel.step.observe(this, Observer<AuthStep> { onModeChanged(view, it) })

        viewModel.error.observe(this, Observer<Exception?> { onErrorChanged(it) })
        viewModel.valid.observe(this, Observer<Boolean> { onValidationResult(it) })

        viewModel.completed.observe(this, Observer<Boolean> { onAuthResult(it) })

        disposables.addIfNotNull(view.findViewById<CodeField>(R.id.pin_field).getCodeSubject()
            .subscribe { code -> onCodeEntered(code) }
        )

        // When the LoadingButton has no inner button, the let yields null and addIfNotNull skips
        // it, so the action button has no click handler.
        disposables.addIfNotNull(view.findViewById<LoadingButton>(R.id.action_button).button?.let {
            it.throttledClicks()
                .subscribe(
                    {
                        onContinueClicked()
                    }
                )
        })

        viewModel.loading.observe(this, Observer<Boolean> { onLoadingChanged(view, it) })
        // The Done key on the hidden field takes the same validate-then-submit path as the action
        // button.
        view.findViewById<EditText>(R.id.secure_input_field)
            .setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        // Each focus change re-runs setupPinField.
        view.findViewById<EditText>(R.id.secure_input_field)
            .setOnFocusChangeListener { v, hasFocus -> onFieldFocusChanged(v, hasFocus) }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Passing false for attachToRoot leaves it to the caller to add the inflated view to the
        // container.
        return inflater.inflate(R.layout.view_pin_entry, container, false)
    }

    override fun initPayments() {
        super.initPayments()

        // Screen tracking runs after the base class has set up payments.
        ScreenTracker.trackScreen(this)
    }
    companion object FACTORY {

        private const val EXTRA_METHOD = "method"

        private const val EXTRA_VALUE = "value"

        private const val EXTRA_TEMP_PASSWORD = "tempPassword"

        private const val EXTRA_FROM_LOGIN = "fromAutoLogin"

        private const val EXTRA_MODE = "MODE"

        /**
         * Packs the arguments the constructor and onAttach read back. The mode is stored by
         * ordinal and read back by index, so both sides depend on the same order of AuthStep
         * constants.
         */
        fun newInstance(method: Method, value: String, tempPassword: String?, fromAutoLogin: Boolean, mode: AuthStep): PinEntryController {
            val args = Bundle()
            args.putSerializable(EXTRA_METHOD, method)
            args.putString(EXTRA_VALUE, value)
            // A null temporary password is stored as an empty string, so a controller built
            // through newInstance() passes "" rather than null to authenticate, createUser and
            // resetPin.
            args.putString(EXTRA_TEMP_PASSWORD, tempPassword ?: "")
            args.putBoolean(EXTRA_FROM_LOGIN, fromAutoLogin)
            args.putInt(EXTRA_MODE, mode.ordinal)
            return PinEntryController(args)
        }
    }

    /**
     * This is read from onAttach onward; because it is lateinit, any access before injection
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: AuthViewModel
}
