/*
 * Adds time to a running session. On bind, the controller gets the activity-scoped
 * RateQuoteViewModel and gives it the session id from the arguments. It then observes the session
 * for the header, and the rate from one of two loaders chosen by an operator preference. The first
 * successful rate places a DurationSelectionFragment, whose picks go to the view model. The park
 * button then loads a quote and, on success, opens confirm-payment with the session's zone and its
 * space or plate. The picker fragment is removed again when the view is destroyed.
 */
package app.quote

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject
import rate.duration.DurationSelectionFragment

/**
 * Add time to a running session: the session's rate gives the durations to pick from, and the
 * quote for the picked duration goes to checkout as an extension of the session.
 */
class ExtendSessionController(args: Bundle) : BaseController(args) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var operatorPreferences: OperatorLoginPreferenceUtil

    private lateinit var viewModel: RateQuoteViewModel
    /**
     * Null until the first successful rate; onRate also uses it as a guard so the picker is added
     * only once per view.
     */
    private var durationFragment: DurationSelectionFragment? = null
    /**
     * Null until the session first arrives; openCheckout does not navigate while it is null.
     */
    private var session: Session? = null

    override val screenName = "extend_session"

    /**
     * Bundle.getLong returns 0 when the key is missing, so a controller built without create()
     * works with session 0.
     */
    private val sessionId: Long
        get() = args.getLong(KEY_SESSION_ID)

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_extend_session, container, false)

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.toolbar), true)
        // With the activity as owner, the view model outlives this view and is shared with any
        // other screen that asks that activity for RateQuoteViewModel.
        viewModel = ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(RateQuoteViewModel::class.java)
        viewModel.setSessionId(sessionId)
        viewModel.getSession().observe(this) { it?.let { bindSession(view, it) } }
        // Both loaders yield a Resource of Rate and are handled alike by onRate.
        val rateSource = if (operatorPreferences.hasUisvcRates()) viewModel.loadRate(sessionId) else viewModel.loadLegacyRate(sessionId)
        rateSource.observe(this) { onRate(view, it) }
        // If the LoadingButton has no inner button, no click handler is set.
        view.findViewById<LoadingButton>(R.id.parkButton).button?.setOnClickListener { requestQuote(view) }
    }

    override fun onViewDestroyed(view: View) {
        super.onViewDestroyed(view)
        // commitAllowingStateLoss does not throw when the activity has already saved its state, as
        // commit would.
        durationFragment?.let {
            (activity as FragmentActivity).supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        // Cleared so the next bound view places a fresh picker.
        durationFragment = null
    }

    private fun bindSession(view: View, session: Session) {
        this.session = session
        // The view model's display text, then the zone number.
        view.findViewById<TextView>(R.id.zone_name).text =
            "${viewModel.getDisplayText(view.context)} ${session.zone.number}"
        // Shows the space number when there is one, otherwise the licence plate.
        view.findViewById<TextView>(R.id.space_vehicle).text =
            session.space?.number ?: session.vehicle?.licensePlateNumber
    }

    /**
     * The view model gets every rate resource, and the progress bar shows only during LOADING. An
     * error shows the server error. Only a SUCCESS with data places the picker, and only while
     * none exists yet, so later rate updates leave it in place.
     */
    private fun onRate(view: View, resource: Resource<Rate>) {
        viewModel.setRate(resource)
        view.findViewById<ProgressBar>(R.id.loading).visibility =
            if (resource.status == Status.LOADING) View.VISIBLE else View.GONE
        val rate = resource.data
        when {
            resource.status == Status.ERROR -> showServerError()
            rate != null && durationFragment == null && resource.status == Status.SUCCESS -> showDurations(rate)
        }
    }

    private fun showDurations(rate: Rate) {
        // The commercial flag is false when the session or its zone settings have not arrived yet.
        val fragment = showDurationPicker(activity as FragmentActivity, R.id.durationSelectionContainer, rate,
            session?.zone?.settings?.isCommercial ?: false)
        durationFragment = fragment
        // Null picks are ignored; each real pick replaces the view model's duration.
        fragment.selectedDuration.observe(this) { duration -> duration?.let { viewModel.setDuration(it) } }
    }

    private fun requestQuote(view: View) {
        val button = view.findViewById<LoadingButton>(R.id.parkButton)
        // Each tap starts a new quote load and a new observer; the button shows loading only while
        // the status is LOADING.
        val source = viewModel.loadQuote()
        source.observe(this) { resource ->
            button.isLoading = resource.status == Status.LOADING
            when (resource.status) {
                Status.SUCCESS -> {
                    // The observer is removed on the first result, so a later emission from this
                    // source cannot open checkout a second time.
                    source.removeObservers(this)
                    resource.data?.let { openCheckout(it) }
                }
                Status.ERROR -> {
                    source.removeObservers(this)
                    showServerError()
                }
                Status.LOADING -> Unit
            }
        }
    }

    private fun openCheckout(quote: Quote) {
        // The quote is stored in the view model even when the session is not known yet.
        viewModel.setQuote(quote)
        val session = session ?: return
        mainNavigationListener.navigateToConfirmPayment(
            router = router,
            quoteId = quote.id,
            sessionId = sessionId,
            zoneName = session.zone.name,
            spaceNumberOrLicensePlate = session.space?.number ?: session.vehicle?.licensePlateNumber ?: "",
            zoneNumber = session.zone.number,
            isFromMap = false,
            locationType = operatorPreferences.getLocationLabel(activity as Context),
            isWalletOnly = quote.isWalletOnly
        )
    }

    companion object {
        private const val KEY_SESSION_ID = "SESSION_ID"

        /**
         * Builds the controller with the session id under KEY_SESSION_ID, which sessionId reads
         * back.
         */
        fun create(sessionId: Long) = ExtendSessionController(Bundle().apply { putLong(KEY_SESSION_ID, sessionId) })
    }
}

/**
 * Puts the rate's duration picker (its increments and shortcuts, and the zone's commercial flag) in
 * [containerId] and returns it.
 */
fun showDurationPicker(activity: FragmentActivity, containerId: Int, rate: Rate, isCommercial: Boolean): DurationSelectionFragment {
    // The shortcuts are copied into an ArrayList, empty when the rate has none.
    val fragment = DurationSelectionFragment.newInstance(increments(rate), ArrayList(rate.shortcuts.orEmpty()), isCommercial)
    // replace swaps out whatever fragment is already in the container; commit is asynchronous, so
    // the fragment is returned before it is attached.
    activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    return fragment
}

/**
 * Durations from the rate's minimum to its maximum, one block increment apart. Without both
 * bounds the picker offers the shortcuts alone.
 */
private fun increments(rate: Rate): LongArray {
    // Without either bound the array is empty.
    val min = rate.minDuration ?: return LongArray(0)
    val max = rate.maxDuration ?: return LongArray(0)
    // The step is the first positive increment across all blocks of all chains; without one, only
    // min and max are offered, deduplicated, e.g. 30 and 30 gives [30].
    val step = rate.blockChains.orEmpty().flatMap { it.blocks }.mapNotNull { it.increment }
        .firstOrNull { it > 0 }?.toLong() ?: return longArrayOf(min, max).distinct().toLongArray()
    // For example, min 15, max 60 and step 15 give 15, 30, 45, 60. With min 10, max 60 and step 20
    // the result is 10, 30, 50, so max is left out. If min exceeds max, the range is empty.
    return (min..max step step).toList().toLongArray()
}
