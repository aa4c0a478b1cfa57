/*
 * Shows the user's expired sessions under a collapsing app bar and opens a session's details when
 * its row is tapped. onViewCreated builds the adapter through setUpList and then observes the view
 * model's expiredSessions. Each Resource update replaces the adapter's sessions, resets whether
 * the app bar can be dragged, and sets the StatusViews state. Row events from the adapter go to
 * onRowTap, and that subscription is added to disposables.
 */
package app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsTracker
import app.navigation.MainNavigationEventHandler
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.setAppBarDraggable
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Status
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

/** History list fragment. */
class HistoryFragment : BasePaymentController() {
    @Inject lateinit var viewModel: HistoryViewModel
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    override val screenName = "parking_history"

    /** Adapter for the recent parking history list. */
    private lateinit var adapter: HistoryAdapter

    /**
     * Wire up ties between the list, recycler view, and the ui components that go with it.
     *
     * @param view The provided root view.
     */
    private fun setUpList(view: View) {
        // Configure the UI RecyclerView
        val bContext = activity as Context
        // The adapter gets the single-zone flag, which is true when a singleZone resource exists.
        // It also gets the location label, read from resources through the activity context.
        adapter = HistoryAdapter(bContext, viewModel.hasSingleZone, viewModel.getLocationPhrase(activity as Context))
        // The same recycler view is looked up three times. It receives a vertical linear layout,
        // the adapter, and StatusViews as its empty view.
        view.findViewById<EmptyViewRecyclerView>(ViewIds.recyclerView)
                .setLayoutManager(LinearLayoutManager(activity as Context))
        view.findViewById<EmptyViewRecyclerView>(ViewIds.recyclerView).adapter = adapter
        view.findViewById<EmptyViewRecyclerView>(ViewIds.recyclerView).emptyView = view.findViewById<StatusViews>(ViewIds.statusViews)

        // Monitor row clicks.
        disposables.addIfNotNull(
                adapter.eventStream.subscribe { onRowTap(it) }
        )
    }

    /**
     * setUpList must run first, because adapter is lateinit and reading it earlier would throw.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Set up the list and its row click handling.
        setUpList(view)

        val collapsingToolbar = view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar?.setTitle(activity?.getString(R.string.parking_history))

        // The adapter has no sessions yet, so the app bar starts out not draggable until data
        // arrives.
        val appBar = view.findViewById<AppBarLayout>(ViewIds.appBar)
        appBar?.let {
            appBar.setAppBarDraggable(adapter.itemCount > 0)
        }

        val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBar).findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)

        // Subscribe to history data, and display that data.
        viewModel.expiredSessions.observe(this, Observer { resource ->
            when (resource?.status) {
                // A successful result with null data changes nothing. Otherwise the list is
                // replaced and the status shows EMPTY for an empty list or SUCCESS_LOAD.
                Status.SUCCESS -> resource.data?.let {
                    adapter.sessions = it
                    appBar?.setAppBarDraggable(adapter.itemCount > 0)

                    if (it.isEmpty()) {
                        view.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.EMPTY)
                    } else {
                        view.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
                    }
                }
                // On error the list keeps the sessions it last received. The status switches to
                // ERROR and showError is given the history string.
                Status.ERROR -> {
                    showServerError()
                    view.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
                    view.findViewById<StatusViews>(ViewIds.statusViews).showError(
                            resources?.getString(R.string.history), null)
                }
                // While loading, any data already present is shown. LOADING is set only when that
                // data is empty, and null data leaves the screen unchanged.
                Status.LOADING -> resource.data?.let {
                    adapter.sessions = it
                    appBar?.setAppBarDraggable(adapter.itemCount > 0)
                    if (it.isNotEmpty())
                        view.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
                    else
                        view.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.LOADING)
                }
                null -> {}
            }
        })
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_history_list, container, false)
    }

    /**
     * The cast requires the event's data to be a Long; any other value, including null, throws.
     */
    private fun onRowTap(event: HistoryAdapter.Event) {
        mainNavigationEventHandler.showSessionDetails(
                router, event.data as Long
        )
    }

    /**
     * Tracking runs only after the base initPayments has returned.
     */
    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.track(this)
    }
}
