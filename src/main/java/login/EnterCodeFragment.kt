/*
 * Runs the screen where a user enters a one-time verification code sent to a phone or email
 * address. onCreated injects dependencies, initializes EnterCodeViewModel from the bundle keys
 * written by newInstance, takes an activity-scoped BottomSheetOptionsViewModel and starts the SMS
 * Retriever so a received SMS can fill the code through a local broadcast. onAttach wires the
 * views: typed digits are copied into CodeField, whose code subject feeds viewModel.setCode, and
 * view-model LiveData streams come back through observers. Those observers show errors, confirm
 * resends or calls, or navigate once verification succeeds. The "didn't receive" button opens a
 * bottom sheet, and the chosen option returns through the shared view model.
 */
package login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bottomsheet.BottomSheetOptionsFragment
import bottomsheet.BottomSheetOptionsViewModel
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import base.BaseController
import app.di.Injector
import extensions.addIfNotNull
import extensions.afterTextChanged
import app.sessions.ui.clicks
import extensions.enforceMultiByteCharacters
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.codeentry.CodeField
import app.logging.Logger
import messages.ErrorMessageBuilder
import app.messages.ShowErrorMessage
import app.navigation.LoginNavigator
import app.auth.AuthViewModel.AuthStep
import app.resources.ViewIds
import javax.inject.Inject

/**
 * Build instances through newInstance so that args holds the "value", "iso" and "authMethod" keys
 * that onCreated reads.
 */
class EnterCodeFragment(args: Bundle) : BaseController(args) {

    @Inject
    lateinit var viewModel: EnterCodeViewModel
    override val screenName: String = "login_code_entry"
    @Inject
    lateinit var navigationEventHandler: LoginNavigator

    /**
     * Taken from the host activity in onCreated, so it is shared beyond this controller; its
     * options LiveData carries the string resource id of the option picked in the bottom sheet.
     */
    private lateinit var bottomSheetOptionsListViewModel: BottomSheetOptionsViewModel

    /**
     * onBottomSheetOptionSelected tells options apart only by their string resource ids, so each
     * label id here must stay distinct from every other label id in both lists.
     */
    private val phoneOptions = arrayListOf(
            BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_message, R.string.resend_text),
            BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_update, R.string.change_phone_number),
            BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_call, R.string.call_me)
    )
    /**
     * Email targets get no call option, so R.string.call_me can only be chosen from the phone
     * list.
     */
    private val emailOptions = arrayListOf(
            BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_message, R.string.resend_email),
            BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_update, R.string.change_email)
    )

    private lateinit var smsClient: SmsRetrieverClient

    /**
     * Registered with LocalBroadcastManager only after the SMS Retriever task succeeds, and
     * unregistered in onDestroy.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent == null) return
            // Take the first 3 to 6 digit run of the SMS as the code
            val match = Regex("(\\d{3,6})").find(intent.getStringExtra("INTENT_EXTRA_SMS_MESSAGE").toString())
            // For "Code 48213, valid 10 min" the match is "48213", because "10" has only two
            // digits. A seven-digit run yields its first six digits. A missing extra becomes the
            // text "null", which has no digits and so gives no match.
            if (match != null) {
                val code = match.groupValues[1]
                // The view is null while detached, in which case the code is dropped.
                view?.findViewById<CodeField>(ViewIds.codeField)?.setCode(code)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.view_enter_code, container, false)

    /**
     * Observers are kept as fields so that every attach passes the same instance to reObserve
     * instead of a new lambda.
     */
    private val loadingObserver = Observer<Boolean> { onLoadingChanged(it) }
    private val credentialErrorObserver = Observer<CredentialException?> { showCredentialError(it) }
    private val codeSentObserver = Observer<Status?> { onCodeSentStatus(it) }
    private val callInitiatedObserver = Observer<Status?> { onCallStatus(it) }
    private val bottomSheetObserver = Observer<Int> { onBottomSheetOptionSelected(it) }

    /**
     * Runs on every attach, so each subscription goes into disposables and each LiveData is bound
     * again against this lifecycle.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.toolbar))

        view.findViewById<TextView>(ViewIds.instructions).text = activity?.getString(R.string.mfa_enter_instructions, getFormattedTarget())

        // Any method other than EMAIL is described as SMS in the "didn't receive" label.
        val description = if (viewModel.method == AuthService.Method.EMAIL) activity?.getString(R.string.email) else activity?.getString(R.string.sms_short)
        view.findViewById<AlphaButton>(ViewIds.mfaButton).text = activity?.getString(R.string.mfa_didnt_receive, description)
        disposables.addIfNotNull(view.findViewById<AlphaButton>(ViewIds.mfaButton).clicks().subscribe(::onNoCodeClicked))

        disposables.addIfNotNull(view.findViewById<CodeField>(ViewIds.codeField).getCodeSubject().subscribe(::onCodeEntered))

        viewModel.loading.reObserve(this, loadingObserver)

        disposables.addIfNotNull(view.findViewById<LoadingButton>(ViewIds.verifyButton).button?.clicks()?.subscribe(::onVerifyClicked))
        // Unlike the field observers, this lambda is created anew on each attach.
        viewModel.verifyLoading.reObserve(this) { setLoadingState(view, it) }

        view.findViewById<LoadingButton>(ViewIds.verifyButton).buttonText = activity?.getString(R.string.button_text_verify)

        viewModel.credentialError.reObserve(this, credentialErrorObserver)

        // Uses plain observe rather than reObserve, so repeated attaches register one more
        // observer each time.
        bottomSheetOptionsListViewModel.options.observe(this, bottomSheetObserver)

        // The keyboard's Done action submits exactly as the verify button does; returning true
        // consumes only that action.
        view.findViewById<EditText>(ViewIds.codeInput).setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode()
                true
            } else {
                false
            }
        }

        // This fires when focus is gained and when it is lost, and each call clears the typed text
        // and reinstalls the listeners.
        view.findViewById<EditText>(ViewIds.codeInput).setOnFocusChangeListener { _, _ -> setupCodeField() }
    }

    private fun setLoadingState(view: View, isLoading: Boolean?) {
        // A null loading value counts as not loading.
        view.findViewById<LoadingButton>(ViewIds.verifyButton).isLoading = isLoading != null && isLoading
    }

    override fun onDestroy() {
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(smsReceiver) }
        super.onDestroy()
    }

    private fun onVerifyClicked(unit: Unit) {
        submitCode()
    }

    private fun submitCode() {
        // Verification is started by observing this LiveData; the outcome arrives in
        // onVerificationResult.
        viewModel.verificationResult.observe(this, ::onVerificationResult)
    }

    private fun onVerificationResult(action: EnterCodeViewModel.Action?) {
        // In the EXISTING and NEW branches action is non-null because action?.type was non-null.
        // EXISTING continues with AuthStep.Enter and passes true, while NEW continues with
        // AuthStep.Create.
        when (action?.type) {
            EnterCodeViewModel.Action.Type.EXISTING -> {
                navigationEventHandler.showVerification(router, viewModel.method, viewModel.value, action!!.token, true, authStep = AuthStep.Enter)
            }
            EnterCodeViewModel.Action.Type.NEW -> {
                navigationEventHandler.showVerification(router, viewModel.method, viewModel.value, action!!.token, authStep = AuthStep.Create)
            }
            null -> {}
        }
    }

    private fun onCodeEntered(code: String) {
        viewModel.setCode(code)
    }

    private fun onNoCodeClicked(unit: Unit) {
        if (viewModel.method == AuthService.Method.EMAIL) {
            analytics.logEvent("login_no_email")
        } else {
            analytics.logEvent("login_no_sms")
        }

        // A method that is neither PHONE nor EMAIL falls back to the phone options.
        val options = when (viewModel.method) {
            AuthService.Method.PHONE -> phoneOptions
            AuthService.Method.EMAIL -> emailOptions
            else -> phoneOptions
        }
        val bottomSheetFragment = BottomSheetOptionsFragment.create(options)
        // The host activity must be an AppCompatActivity; the cast throws otherwise.
        bottomSheetFragment.show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
    }

    /**
     * text is a string resource id from the shared view model, and ids not listed here are
     * ignored.
     */
    private fun onBottomSheetOptionSelected(text: Int?) {
        if (text == R.string.resend_text) {
            analytics.logEvent("login_resend_sms")
            resendCode()
        } else if (text == R.string.change_phone_number) {
            analytics.logEvent("login_change_phone")
            // Changing the phone number or email returns to the previous screen so the user can
            // enter a new target.
            navigationEventHandler.goBack(router)
        } else if (text == R.string.call_me) {
            analytics.logEvent("login_call_me")
            observeCallStatus()
        } else if (text == R.string.resend_email) {
            analytics.logEvent("login_resend_email")
            resendCode()
        } else if (text == R.string.change_email) {
            analytics.logEvent("login_change_email")
            navigationEventHandler.goBack(router)
        }
    }

    private fun resendCode() {
        // Resending is triggered by observing codeSentStatus, and each result is handled in
        // onCodeSentStatus.
        viewModel.codeSentStatus.reObserve(this, codeSentObserver)
    }

    private fun onCodeSentStatus(status: Status?) {
        when (status) {
            Status.SUCCESS -> {
                // Confirmation of a resend goes through the error message UI. If there is no
                // activity, the message is an empty string and nothing is shown.
                val errorMessage = ShowErrorMessage.create(activity?.getString(R.string.code_sent, getFormattedTarget()) ?: "")
                activity?.let { ErrorMessageBuilder(it).setMessage(errorMessage).show() }
            }
            Status.ERROR -> showServerError()
            else -> {}
        }
    }

    private fun observeCallStatus() {
        viewModel.callStatus.reObserve(this, callInitiatedObserver)
    }

    private fun onCallStatus(status: Status?) {
        when (status) {
            Status.SUCCESS -> {
                val errorMessage = ShowErrorMessage.create(activity?.getString(R.string.call_initiated, getFormattedTarget())
                        ?: "")
                activity?.let { ErrorMessageBuilder(it).setMessage(errorMessage).show() }
            }
            Status.ERROR -> showServerError()
            else -> {}
        }
    }

    private fun getFormattedTarget(): String {
        // For PHONE with iso "US", "914.555.0100" is stripped to "9145550100" and formatted as
        // "(914) 555-0100". Email targets or a null iso return value unchanged.
        return if (viewModel.method == AuthService.Method.PHONE && viewModel.iso != null) PhoneNumberUtils.formatNumber(PhoneNumberUtils.stripSeparators(viewModel.value), viewModel.iso)
        else viewModel.value
    }

    override fun onCreated() {
        super.onCreated()
        Injector.inject(this)
        // authMethod must be a serialized AuthService.Method and value must be present, or this
        // throws; iso may be null.
        viewModel.initialize(args.getSerializable("authMethod") as AuthService.Method,
                args.getString("value") ?: throw IllegalArgumentException("Value should not be null"),
                args.getString("iso"))
        // This must be assigned before onAttach observes its options.
        bottomSheetOptionsListViewModel = ViewModelProvider(activity as FragmentActivity).get(BottomSheetOptionsViewModel::class.java)
        startSmsRetriever()
    }

    private fun startSmsRetriever() {
        smsClient = SmsRetriever.getClient(activity as FragmentActivity)
        val task = smsClient.startSmsRetriever()
        // The receiver is registered only on success. On failure the error is logged and the code
        // has to be typed by hand.
        task.addOnSuccessListener { LocalBroadcastManager.getInstance(activity as Context).registerReceiver(smsReceiver, IntentFilter("INTENT_ACTION_SMS_AUTOFILL")) }
        task.addOnFailureListener { error -> Logger.log(error) }
    }

    private fun setupCodeField() {
        view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()
        // The field takes numbers only and masks them like a password.
        view?.findViewById<EditText>(ViewIds.codeInput)?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        view?.findViewById<EditText>(ViewIds.codeInput)?.let { enforceMultiByteCharacters(it) }
        view?.findViewById<EditText>(ViewIds.codeInput)?.text?.length?.let { view?.findViewById<EditText>(ViewIds.codeInput)?.setSelection(it) }
        // Keeps CodeField in step with the input: blank text clears it, and any other text is
        // shown as the code.
        view?.findViewById<EditText>(ViewIds.codeInput)?.afterTextChanged { text, _, _, _ ->
            if (text == null || text.isBlank()) {
                view?.findViewById<CodeField>(ViewIds.codeField)?.clear()
            } else {
                view?.findViewById<CodeField>(ViewIds.codeField)?.setCode(text.toString())
            }
        }
    }

    private fun showCredentialError(throwable: CredentialException?) {
        // Only a wrong code logs analytics, and only an invalid input names the required length,
        // taken from desiredLength. Unknown errors show the server error and hide the inline
        // message. A null value clears the error state.
        when (throwable) {
            is WrongCredentialException -> {
                // Clear code and show error message
                analytics.logEvent("login_incorrect_code", null)
                view?.findViewById<TextView>(ViewIds.errorText)?.text = activity?.getString(R.string.error_invalid_code)
                view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.VISIBLE
                view?.findViewById<CodeField>(ViewIds.codeField)?.clear()
                view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()
                view?.findViewById<CodeField>(ViewIds.codeField)?.setError(true)

            }
            is InvalidInputException -> {
                // Clear code and show error message
                view?.findViewById<TextView>(ViewIds.errorText)?.text = activity?.getString(R.string.invalid_code, throwable.desiredLength)
                view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.VISIBLE
                view?.findViewById<CodeField>(ViewIds.codeField)?.clear()
                view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()
                view?.findViewById<CodeField>(ViewIds.codeField)?.setError(true)
            }
            is UnknownErrorException -> {
                // Show server error and hide error message
                showServerError()
                view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.GONE
                view?.findViewById<CodeField>(ViewIds.codeField)?.setError(false)
            }
            null -> {
                view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.GONE
                view?.findViewById<CodeField>(ViewIds.codeField)?.setError(false)

            }
        }
    }

    /**
     * A true loading value also starts verification, in the same way as the verify button.
     */
    private fun onLoadingChanged(loading: Boolean?) {
        if (loading == true) {
            submitCode()
        }
    }

    companion object {
        /**
         * These keys must match the ones read in onCreated; iso may be stored as null.
         */
        fun newInstance(value: String, iso: String?, authMethod: AuthService.Method) = EnterCodeFragment(Bundle().apply {
            putString("value", value)
            putString("iso", iso)
            putSerializable("authMethod", authMethod)
        })
    }
}
