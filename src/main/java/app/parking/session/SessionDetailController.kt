/*
 * Shows a session from an activity-scoped SessionViewModel. onViewBound wires the view model,
 * observes its view state, then requests the session and the user. render turns each state into
 * views and reacts to request results. The buttons collect input through dialogs and call the view
 * model, and each finished stop, receipt or validation request reloads the session, so the buttons
 * and times follow the server. An e-mail update that succeeds goes on to request the receipt.
 */
package app.parking.session

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.dialog.DialogBuilder
import app.resources.ViewIds
import app.sessions.ui.isActive
import app.sms.SmsPreferencesController
import base.BaseController
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import javax.inject.Inject
import org.threeten.bp.ZoneId
import vehicle.util.displayName

/**
 * Details of one parking session: where and when, what was paid and the SMS status, with e-mail
 * receipt, stop parking and add validation for the session.
 */
class SessionDetailController(args: Bundle) : BaseController(args) {

    /**
     * Must be injected before onViewBound, or reading the lateinit field throws.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Assigned in onViewBound; render and the click handlers rely on that having run.
     */
    private lateinit var viewModel: SessionViewModel

    override val screenName = "session_detail"

    /**
     * Read from the arguments on each access; Bundle.getLong returns 0 for a missing key.
     */
    private val sessionId: Long
        get() = args.getLong(KEY_SESSION_ID)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_session_detail, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.toolbar), true)
        // Owned by the activity, so other screens of that activity get the same instance and it
        // outlives this controller's view.
        viewModel = ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(SessionViewModel::class.java)
        viewModel.updateResourcesEnabled(activity as Context)
        // The controller itself is the LifecycleOwner, so updates stop when its lifecycle ends.
        viewModel.getViewState().observe(this) { render(view, it) }
        viewModel.requestSession(sessionId)
        viewModel.reloadUser()

        view.findViewById<View>(R.id.emailReceiptButton).setOnClickListener { onEmailReceiptClicked() }
        view.findViewById<View>(R.id.stopParkingButton).setOnClickListener { onStopParkingClicked() }
        // The validation code is sent only if the trimmed input is not empty.
        view.findViewById<View>(R.id.addValidationButton).setOnClickListener {
            showInputDialog(R.string.add_validation_code, InputType.TYPE_CLASS_TEXT) { viewModel.submitValidationCode(it) }
        }
        view.findViewById<View>(R.id.smsStatus).setOnClickListener {
            // Pushes the SMS preferences for this session over the detail screen.
            router.pushController(RouterTransaction.with(SmsPreferencesController.create(sessionId)))
        }
    }

    private fun render(view: View, state: SessionViewModel.ViewState) {
        // The spinner shows only while loading with no data, so a reload keeps the old session on
        // screen, and a server error is shown only when there is nothing to display.
        state.session?.peekContent()?.let { resource ->
            view.findViewById<ProgressBar>(R.id.loading).visibility =
                if (resource.status == Status.LOADING && resource.data == null) View.VISIBLE else View.GONE
            resource.data?.let { bindSession(view, it, state) }
            if (resource.status == Status.ERROR && resource.data == null) showServerError()
        }
        // The SMS line is rebuilt from the user's settings whenever user data is present.
        state.user?.peekContent()?.data?.let { user ->
            view.findViewById<TextView>(R.id.smsStatus).text =
                SmsMessageFormatter(SmsContextHelper(view.context)).getSmsStatusText(user.userSettings)
        }
        state.receiptRequest?.contentIfNotHandled?.let { onRequestResult(it, R.string.receipt_sent) }
        // A saved address leads straight to the receipt request; loading is ignored.
        state.updateEmailRequest?.contentIfNotHandled?.let { result ->
            if (result.status == Status.SUCCESS) viewModel.requestReceipts()
            else if (result.status == Status.ERROR) showErrorMessage(R.string.error_invalid_email_address)
        }
        state.stopParkingRequest?.contentIfNotHandled?.let { onRequestResult(it, R.string.parking_stopped) }
        // Every non-loading validation result reloads the session, whether or not the code was
        // accepted.
        state.addValidationRequest?.contentIfNotHandled?.let { result ->
            if (result.status == Status.ERROR) showErrorMessage(R.string.error_invalid_validation_code)
            else if (result.status == Status.SUCCESS) showMessage(R.string.code_validated)
            if (result.status != Status.LOADING) viewModel.requestSession(sessionId)
        }
    }

    private fun bindSession(view: View, session: Session, state: SessionViewModel.ViewState) {
        val context = view.context
        // Start and end times are shown in the zone's own time zone; ZoneId.of throws if that id
        // is not valid.
        val zoneId = ZoneId.of(session.zone.timeZone)
        view.findViewById<TextView>(R.id.zone_name).text =
            if (state.isSingleZone) session.zone.name
            else "${viewModel.getLocationPhrase(context) ?: ""} ${session.zone.number}".trim()
        view.findViewById<TextView>(R.id.space_vehicle).text =
            session.space?.number?.let { context.getString(R.string.space_format, it) } ?: session.vehicle?.displayName
        view.findViewById<TextView>(R.id.sessionStartTime).text = CurrencyFormatter.formatDateTime(session.startTime, context, zoneId)
        view.findViewById<TextView>(R.id.payment_end_time).text = CurrencyFormatter.formatDateTime(session.endTime, context, zoneId)
        view.findViewById<TextView>(R.id.sessionTotal).text = CurrencyFormatter.formatPrice(session.total, session.currency, context)
        // Only a running session can be stopped or validated.
        val active = session.isActive
        view.findViewById<View>(R.id.stopParkingButton).visibility = if (active) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.addValidationButton).visibility = if (active) View.VISIBLE else View.GONE
    }

    /** A finished request reloads the session, so the next action has a fresh session to act on. */
    private fun onRequestResult(result: Resource<*>, successMessage: Int) {
        // An error shows the general server error, not a message for the request.
        when (result.status) {
            Status.SUCCESS -> {
                showMessage(successMessage)
                viewModel.requestSession(sessionId)
            }
            Status.ERROR -> {
                showServerError()
                viewModel.requestSession(sessionId)
            }
            Status.LOADING -> Unit
        }
    }

    private fun showMessage(resId: Int) {
        // After the controller leaves its activity, no toast is shown.
        activity?.let { Toast.makeText(it, resId, Toast.LENGTH_SHORT).show() }
    }

    private fun onEmailReceiptClicked() {
        // Uses the user already loaded in the view state and does not fetch it again.
        val email = viewModel.getViewState().value?.user?.peekContent()?.data?.email
        if (email.isNullOrEmpty()) {
            showInputDialog(R.string.email_receipt, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT) {
                // A valid address is saved first; the receipt is requested in render once the save
                // succeeds.
                if (CurrencyFormatter.isValidEmail(it)) viewModel.setEmailAddress(it)
                else showErrorMessage(R.string.error_invalid_email_address)
            }
        } else {
            viewModel.requestReceipts()
        }
    }

    private fun onStopParkingClicked() {
        val builder = DialogBuilder(activity as Context)
        builder.setTitle(R.string.stop_parking)
        builder.setMessage(R.string.stop_parking_confirm)
        // Only confirming stops the session; the result comes back through stopParkingRequest in
        // render.
        builder.setPositiveButton(R.string.confirm) { _, _ -> viewModel.requestStopParking() }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    private fun showInputDialog(title: Int, inputType: Int, onEntered: (String) -> Unit) {
        val context = activity as Context
        val input = EditText(context).apply { this.inputType = inputType }
        val builder = DialogBuilder(context)
        builder.setTitle(title)
        builder.setView(input)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val text = input.text.toString().trim()
            // Input is trimmed, and empty input closes the dialog without calling onEntered.
            if (text.isNotEmpty()) onEntered(text)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    companion object {
        private const val KEY_SESSION_ID = "SESSION_ID"
        private const val KEY_FROM_CREATE_SESSION = "IS_APP_USING_V3_RATEPICKER"

        /**
         * Builds the argument bundle; isFromCreateSession is false unless the caller passes it.
         */
        fun create(sessionId: Long, isFromCreateSession: Boolean = false) = SessionDetailController(Bundle().apply {
            putLong(KEY_SESSION_ID, sessionId)
            putBoolean(KEY_FROM_CREATE_SESSION, isFromCreateSession)
        })
    }
}
