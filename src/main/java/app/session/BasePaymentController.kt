/*
 * Shows the active-sessions page from an ActiveSessionViewModel that is shared across the
 * activity. View-state changes rebuild the page's rows, and each timer tick sends the current time
 * to timeSubject. Every row carries the view model and both subjects, so session cards can send
 * taps and expiries back through clickSubject to onEvent. onEvent either redraws the page or opens
 * another ControllerActivity screen. A quote id in the state leads to the quick-park checkout, and
 * an error type leads to a message, after which the error is cleared.
 */
package app.session

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.helpers.DialogHelper
import app.payment2.BaseToolbarController
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import clock.Clock
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.parking.core.ui.activities.controller.ControllerActivity
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import org.threeten.bp.OffsetDateTime

/**
 * The active-sessions page of the pager: running sessions with a live countdown, sessions that
 * end while shown, and quick-park suggestions built from sessions parked more than once.
 */
class BasePaymentController : BaseToolbarController() {

    /**
     * One row of the page, a horizontal list of sessions. Mode 1 is no active sessions, 2 active
     * sessions, 3 quick park; a null mode shows the loading card.
     */
    data class SessionItem(
        val mode: Int?,
        val header: String?,
        val sessions: List<Session>?,
        val sessionSource: ActiveSessionViewModel?,
        val clickSubject: PublishSubject<Event>?,
        val timeSubject: PublishSubject<OffsetDateTime>?
    )

    /** A tap or tick on a session card; data is the session id, or the session itself for QUICK_PARK. */
    data class Event(val type: Type, val data: Any?) {
        /**
         * Only SESSION_EXPIRED is handled on this page, by a redraw. QUICK_PARK asks for
         * confirmation first. The other two types open a screen.
         */
        enum class Type { SESSION_EXPIRED, ADD_TIME, SESSION_DETAIL_REQ, QUICK_PARK }
    }

    override val screenName = "active_sessions"

    /**
     * Used in onViewCreated to build the view model, so it must be injected before the view is
     * created; reading the lateinit earlier throws.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Only read for the location label in the quick-park checkout bundle.
     */
    @Inject
    lateinit var operatorPreferences: OperatorLoginPreferenceUtil

    /**
     * Set in onViewCreated. item() reads it, so render can only run after that point, which holds
     * because render is only called from the observer registered there.
     */
    private lateinit var viewModel: ActiveSessionViewModel
    /**
     * Made once with the controller and attached again to each new RecyclerView, so it outlives
     * any one view.
     */
    private val adapter = ActiveSessionAdapter()
    /**
     * Cards send their taps and expiries here. A PublishSubject drops values sent while nothing is
     * subscribed, so events between onDestroyView and the next onViewCreated are lost.
     */
    private val clickSubject = PublishSubject.create<Event>()
    /**
     * Gets the current time on each tick and does not replay it, so a newly bound card waits for
     * the next tick.
     */
    private val timeSubject = PublishSubject.create<OffsetDateTime>()
    private var clickSubscription: Disposable? = null

    /** Sessions already redrawn as expired, so each is redrawn once and not on every tick. */
    private val expiredSessionIds = mutableSetOf<Long>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_active_sessions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindToolbar(view.findViewById(ViewIds.toolbar), label = getString(R.string.active_sessions))
        view.findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BasePaymentController.adapter
        }
        // Scoped to the activity, not to this page, so the same instance and its state survive the
        // view being destroyed and created again.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(ActiveSessionViewModel::class.java)
        viewModel.viewStateLiveData.observe(viewLifecycleOwner) { render(it) }
        // The tick's value is ignored; the time is read fresh at each tick.
        viewModel.timerTicks.observe(viewLifecycleOwner) { timeSubject.onNext(Clock.now()) }
        viewModel.observeSessions()
        // The zone is observed only when a preferred zone is set; sessions are always observed.
        if (viewModel.isPreferredZoneSet()) viewModel.observeZone()
        // A new subscription is made for each created view. onDestroyView disposes it, so only one
        // is active and each event is handled once.
        clickSubscription = clickSubject.subscribe { onEvent(it) }
    }

    override fun onDestroyView() {
        clickSubscription?.dispose()
        super.onDestroyView()
    }

    /**
     * Builds at most two rows: a status row first and a quick-park row second. For example, no
     * sessions while loading, with two quick sessions, gives [loading card, park again with 2].
     */
    private fun render(state: ActiveSessionViewModel.ViewState) {
        val items = mutableListOf<SessionItem>()
        when {
            // Sessions that are already known take priority over the loading flag, so a refresh
            // with sessions on screen keeps showing them rather than the loading card.
            state.activeSessions.isNotEmpty() ->
                items.add(item(2, getString(R.string.active_sessions), state.activeSessions))
            state.activeSessionsLoading -> items.add(item(null, null, null))
            else -> items.add(item(1, getString(R.string.no_active_sessions), null))
        }
        if (state.quickSessions.isNotEmpty()) {
            items.add(item(3, getString(R.string.park_again), state.quickSessions))
        }
        adapter.submitList(items)

        // A quote id in the state starts the quick-park checkout.
        state.quoteId?.let { quoteId ->
            viewModel.dismissQuickParkError()
            val quoteSource = viewModel.getQuote(quoteId)
            // Null values are skipped while the quote is pending. The observer removes itself at
            // the first non-null quote, so this source opens the checkout only once.
            quoteSource.observe(viewLifecycleOwner, object : Observer<Quote?> {
                override fun onChanged(value: Quote?) {
                    if (value == null) return
                    quoteSource.removeObserver(this)
                    openQuickParkCheckout(quoteId, state, value.isWalletOnly)
                }
            })
        }
        // NONE returns before clearError, so clearing only follows a shown message. That keeps the
        // same error from showing again on the next render.
        when (state.errorType) {
            ActiveSessionViewModel.ViewState.ErrorType.NONE -> return
            ActiveSessionViewModel.ViewState.ErrorType.QUICK_PARK_UNAVAILABLE ->
                showErrorMessage(R.string.quick_park_unavailable)
            // A server message is shown as it stands; without one, the generic server error is
            // shown.
            ActiveSessionViewModel.ViewState.ErrorType.QUOTE_REQUEST ->
                state.serverErrorMessage?.let { enqueueNotifications(app.error.ErrorMessages.error(it)) }
                    ?: showServerError()
            else -> showServerError()
        }
        viewModel.clearError()
    }

    /**
     * Every row shares the one view model and the same two subjects.
     */
    private fun item(mode: Int?, header: String?, sessions: List<Session>?) =
        SessionItem(mode, header, sessions, viewModel, clickSubject, timeSubject)

    /**
     * data is cast according to the type: a Long id for the expiry, add-time and detail events,
     * and a Session? for QUICK_PARK. Any other type of data throws ClassCastException.
     */
    private fun onEvent(event: Event) {
        when (event.type) {
            // Set.add is false for an id already present, so repeated expiry reports redraw once.
            // For example, session 7 reported on every tick redraws only the first time. The set
            // is never cleared in this class.
            Event.Type.SESSION_EXPIRED -> if (expiredSessionIds.add(event.data as Long)) adapter.notifyDataSetChanged()
            Event.Type.ADD_TIME -> openController(ControllerType.EXTEND_SESSION_CONTROLLER) {
                putExtra("SESSION_ID", event.data as Long)
            }
            Event.Type.SESSION_DETAIL_REQ -> openController(ControllerType.SESSION_DETAIL_CONTROLLER) {
                putExtra("SESSION_ID", event.data as Long)
                putExtra("IS_APP_USING_V3_RATEPICKER", false)
            }
            // A null session does nothing. Otherwise the quote is requested only inside the dialog
            // helper's continue callback, with the disclaimer flag from the current state.
            Event.Type.QUICK_PARK -> (event.data as Session?)?.let { session ->
                val disclaimer = viewModel.viewStateLiveData.value?.appSettings?.displayDisclaimer
                DialogHelper.confirmBeforeContinue(requireActivity(), disclaimer?.showOnQuickParkHereAgain) {
                    viewModel.requestQuoteForSession(session)
                }
            }
        }
    }

    /**
     * Uses the state captured at render time. Null smsEnabled and isCommercialZone are sent as
     * false. The whole bundle goes under one extra.
     */
    private fun openQuickParkCheckout(quoteId: Long, state: ActiveSessionViewModel.ViewState, isWalletOnly: Boolean) {
        val bundle = Bundle().apply {
            putLong("QUOTE_ID", quoteId)
            putString("ZONE_NAME", state.zoneName)
            putString("SPACE_OR_LPN", state.spaceOrLPN)
            putString("ZONE_NUMBER", state.zoneNumber)
            putBoolean("ZONE_SMS_ENABLED", state.smsEnabled ?: false)
            putString("LOCATION_TYPE", operatorPreferences.getLocationLabel(requireContext()))
            putBoolean("IS_COMMERCIAL_ZONE_SELECTED", state.isCommercialZone ?: false)
            putBoolean("IS_WALLET_ONLY", isWalletOnly)
        }
        openController(ControllerType.CONFIRM_PAYMENT_CONTROLLER) { putExtra("QUICK_PARK_BUNDLE_KEY", bundle) }
    }

    /**
     * The controller type is put first and the caller's extras are applied after it.
     */
    private fun openController(type: ControllerType, extras: Intent.() -> Unit) {
        startActivity(Intent(requireContext(), ControllerActivity::class.java).putExtra(CONTROLLER_KEY, type).apply(extras))
    }
}
