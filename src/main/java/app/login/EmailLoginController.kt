/*
 * Drives the email step of login. Once the view is bound, the continue button, the IME action and
 * the Enter key all lead to submitEmail. submitEmail checks the address locally, then observes the
 * view model's login request; on a true result it saves the email and navigates on. Failures come
 * back through inputErrorState, which observeInputState turns into a field error or a server
 * error. Two Bundle flags, fbAvailable and showingFBalert, keep the Facebook alert's state across
 * view rebuilds, so a rebuilt view does not stack a second alert and a pressed alert button stops
 * it from returning.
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
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject
import analytics.AnalyticsTracker
import app.di.Injector
import app.navigation.LoginNavigator
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.clicks
import app.sessions.ui.focusAndShowKeyboard
import app.sessions.ui.hideKeyboard
import app.utils.isValidEmail

class EmailLoginController : BasePaymentController {

    override val screenName: String = "login_screen_email"

    /**
     * Filled by Injector.inject in initPayments; onViewBound reads both fields, so injection has
     * to have run by then.
     */
    @Inject lateinit var viewModel: EmailLoginViewModel

    @Inject lateinit var navigationEventHandler: LoginNavigator

    /**
     * Held so onDestroyView can dismiss the alert if it is still showing when the view goes away.
     */
    private var fbAlertDialog: AlertDialog? = null

    constructor() : super()

    constructor(args: Bundle) : super(args)

    override fun onViewBound(v: View) {
        super.onViewBound(v)

        val toolbar: MaterialToolbar = v.findViewById(ViewIds.toolbar)
        setupToolbar(toolbar)

        observeInputState()
        setupEmailField(v)
        setupPhoneButton(v)

        // loadingState is null until the first request posts to it, and null is shown as not
        // loading.
        viewModel.loadingState.reObserve(this@EmailLoginController) {
            v.findViewById<LoadingButton>(ViewIds.continueButton).isLoading = it ?: false
        }

        // This runs after setupEmailField, so setting the saved email fires its watcher and the
        // clear button appears when an email was saved.
        v.findViewById<TextInputEditText>(ViewIds.emailEditText).setText(viewModel.getSavedEmail())

        // IME action 5 is "next"
        v.findViewById<TextInputEditText>(ViewIds.emailEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 5) {
                submitEmail()
                true
            } else
                false
        }

        // key code 66 is Enter, action 1 is key up
        v.findViewById<TextInputEditText>(ViewIds.emailEditText).setOnKeyListener { _, keyCode, event ->
            if (keyCode == 66 && event.action == 1) {
                submitEmail()
                true
            } else
                false
        }

        // The flag comes from newInstance; either alert button sets it to false, so later bindings
        // skip the alert.
        if (args.getBoolean("fbAvailable")) {
            showFbAlert()
        }

        // focusAndShowKeyboard needs an attached activity, so it is skipped while the controller
        // is detached.
        if (activity != null) {
            v.findViewById<TextInputEditText>(ViewIds.emailEditText).focusAndShowKeyboard()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_get_started_email, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Resetting showingFBalert lets the next view's showFbAlert show the alert again, because
        // fbAvailable is still true at this point.
        if (fbAlertDialog?.isShowing == true) {
            fbAlertDialog?.dismiss()
            args.putBoolean("showingFBalert", false)
        }
    }

    private fun observeInputState() {
        // Stale errors are cleared first. The null that is posted shows nothing.
        viewModel.clearInputError()

        // INPUT puts the invalid-email text under the field, SERVER opens the server error, and
        // null (posted by clearInputError) changes nothing.
        viewModel.inputErrorState.observe(this) {
            when (it) {
                PhoneLoginViewModel.LoginError.INPUT -> {
                    view?.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.error = activity?.getString(R.string.error_invalid_email)
                }
                PhoneLoginViewModel.LoginError.SERVER -> {
                    showServerError()
                }
                null -> {}
            }
        }
    }

    private fun setupEmailField(v: View) {
        // addIfNotNull skips the subscription when the inner button is null, so no click handler
        // is registered in that case.
        disposables.addIfNotNull(v.findViewById<LoadingButton>(ViewIds.continueButton).button?.clicks()?.subscribe { submitEmail() })

        v.findViewById<TextInputEditText>(ViewIds.emailEditText).addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                clearEmailError()

                // Visibility follows each edit, so "  " hides the clear button and "a" shows it;
                // INVISIBLE keeps its space in the layout.
                v.findViewById<ImageView>(ViewIds.clearEmailButton).visibility =
                        if (s.isNullOrBlank()) View.INVISIBLE else View.VISIBLE

            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        v.findViewById<ImageView>(ViewIds.clearEmailButton).setOnClickListener {
            // Clearing the text fires onTextChanged, which also clears the error and hides this
            // button.
            v.findViewById<TextInputEditText>(ViewIds.emailEditText).text?.clear()
        }
    }

    fun submitEmail() {
        val email = view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.text.toString()

        if (email.isValidEmail()) {

            clearEmailError()

            activity?.let { activity -> view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.hideKeyboard(activity) }

            // Each submit observes a new LiveData tied to this controller. Only a true result
            // moves on; false and null leave the screen as it is, and any error arrives separately
            // through inputErrorState.
            viewModel.requestLogin(email).observe(this) {
                if (it == true) {

                    AnalyticsTracker.Events.logEvent(analytics, "login_type_email")

                    viewModel.saveEmail(email)
                    navigationEventHandler.showEmailLogin(router, email)
                }
            }
        } else {
            if (activity != null) {
                view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.focusAndShowKeyboard()
            }
            // postValue delivers on the main thread later, so the field error appears through the
            // observer in observeInputState rather than here.
            viewModel.inputErrorState.postValue(PhoneLoginViewModel.LoginError.INPUT)
        }
    }

    fun clearEmailError() {
        view?.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.error = null
    }

    private fun setupPhoneButton(view: View) {
        val isPhoneAvailable = viewModel.isPhoneLoginAvailable
        // GONE removes the row from the layout, and the click subscription is made only when the
        // row is visible.
        view.findViewById<LinearLayout>(ViewIds.phoneButtonLayout).visibility = if (isPhoneAvailable) View.VISIBLE else View.GONE
        if (isPhoneAvailable)
            disposables.addIfNotNull(view.findViewById<AlphaButton>(ViewIds.phoneButton).clicks().subscribe {
                navigationEventHandler.showAddCard(router)
            })
    }

    private fun showFbAlert() {

        // Stops a second dialog while one is marked as open, for example when the view is bound
        // again.
        if (args.getBoolean("showingFBalert")) {
            return
        }

        activity?.let { activity ->
            val alertView = activity.layoutInflater.inflate(R.layout.view_facebook_alert, view as ViewGroup, false)
            fbAlertDialog = MaterialAlertDialogBuilder(activity).setView(alertView).create()
            fbAlertDialog?.show()
            args.putBoolean("showingFBalert", true)
            bindFbAlertButtons(alertView, fbAlertDialog, activity)
        }
    }

    private fun bindFbAlertButtons(alertView: View, fbAlertDialog: AlertDialog?, activity: Activity) {
        val confirm = alertView.findViewById<LoadingButton>(R.id.confirm)
        val support = alertView.findViewById<LoadingButton>(R.id.support)

        setFbAlertListeners(confirm, support, activity, fbAlertDialog)
    }

    private fun setFbAlertListeners(confirm: LoadingButton, support: LoadingButton, activity: Activity, fbAlertDialog: AlertDialog?) {

        confirm.button?.setOnClickListener {
            // Both buttons clear the two flags before dismissing, so neither this view nor a
            // rebuilt one shows the alert again.
            args.putBoolean("fbAvailable", false)
            args.putBoolean("showingFBalert", false)
            fbAlertDialog?.dismiss()
        }

        support.button?.setOnClickListener {
            args.putBoolean("fbAvailable", false)
            args.putBoolean("showingFBalert", false)
            fbAlertDialog?.dismiss()
            // Builds a plain-text send intent with the recipient and subject filled in and lets
            // the user choose the app through a chooser.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Facebook login migration")
            activity.startActivity(Intent.createChooser(intent, ""))
        }
    }

    companion object {
        /**
         * Starts with showingFBalert false, so the first binding shows the alert whenever
         * fbAvailable is true.
         */
        fun newInstance(fbAvailable: Boolean): EmailLoginController {
            val bundle = Bundle()
            bundle.putBoolean("fbAvailable", fbAvailable)
            bundle.putBoolean("showingFBalert", false)
            return EmailLoginController(bundle)
        }
    }

}
