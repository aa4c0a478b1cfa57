/*
 * Shows a selectable list of countries inside a Conductor controller and hands the chosen country
 * back to the target controller. onAttach reads the current country from the arguments, and then
 * setupViews builds the CountryListAdapter around it. When the adapter's isoObservable emits an
 * ISO code, the code goes to the view model's selectedCountry LiveData. The observer on that
 * LiveData calls notifyCountrySelected, which notifies the target, logs analytics and pops this
 * controller. Meanwhile the countries and jurisdictions LiveData fill the adapter, and their
 * status is shown on the StatusViews widget, which also acts as the list's empty view.
 */
package app.login.country

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

import analytics.AnalyticsTracker
import app.payment2.BasePaymentController
import app.sessions.ui.addIfNotNull
import countries.CountryListAdapter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject
import io.parking.core.ui.widgets.EmptyViewRecyclerView

class CountrySelectController(args: Bundle) : BasePaymentController(args), StatusViews.RefreshListener {

    // The listener interface below is not implemented here; notifyCountrySelected casts the target
    // controller to it, and that cast throws if the target does not implement it.
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * screenName returns this value, and nothing in this class reassigns it.
     */
    private var analyticsScreen = "select_country"
    private lateinit var countryAdapter: CountryListAdapter
    /**
     * onAttach assigns this before setupViews passes it to the adapter, so that order must be
     * kept.
     */
    private lateinit var countrySelected: String

    /**
     * setupViews reads this, so it must be injected before the first onAttach, or the lateinit
     * access throws.
     */
    @Inject
    lateinit var viewModel: CountrySelectViewModel

    /**
     * The target controller receives the chosen ISO code through this callback.
     */
    interface CountrySelectedListener {
        fun onCountrySelected(iso: String?)
    }

    companion object {
        /**
         * The country is stored under "country"; onAttach reads the same key back and fails through
         * requireNotNull if it is missing.
         */
        fun newInstance(country: String, controller: Controller): CountrySelectController {
            val bundle = Bundle()
            bundle.putString("country", country)
            val selectController = CountrySelectController(bundle)
            // notifyCountrySelected later reads targetController and casts it, so the caller
            // passed here is the one that gets the result.
            selectController.setTargetController(controller)
            return selectController
        }
    }

    override val screenName: String get() = analyticsScreen

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_country_list, container, false)
    }

    /**
     * This runs on every attach, so each attach builds a new adapter and adds a new isoObservable
     * subscription to disposables.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.countryListToolbar)
        setupToolbar(toolbar)

        val country = args.getString("country")
        requireNotNull(country) {"Country key should not be null"}
        countrySelected = country

        setupViews(view)
    }

    private fun setupViews(view: View) {
        countryAdapter = CountryListAdapter(activity!!, countrySelected)
        // Taps are not handled directly; the ISO code goes through the view model, and the result
        // comes back through the selectedCountry observer.
        disposables.addIfNotNull(countryAdapter.isoObservable.subscribe { onCountryChosen(it) })
        observeViewModel()

        val countryList = view.findViewById<EmptyViewRecyclerView>(R.id.countryList)
        val statusViews = view.findViewById<StatusViews>(R.id.statusViews)
        countryList.adapter = countryAdapter
        statusViews.refreshHandler = this
        countryList.emptyView = statusViews
        layoutManager = LinearLayoutManager(activity)
        countryList.layoutManager = layoutManager
        // Returning the consumed insets means the view's children do not receive the system window
        // insets.
        view.setOnApplyWindowInsetsListener { v, insets -> consumeInsets(v!!, insets!!) }

        // Because setupViews runs on every attach, this removal keeps selectedCountry from piling
        // up observers, each of which would notify the target and pop again.
        viewModel.selectedCountry.removeObservers(this)
        // If selectedCountry already holds a value, LiveData delivers that value to this new
        // observer once the observer becomes active.
        viewModel.selectedCountry.observe(this, Observer { notifyCountrySelected(it) })
    }

    private fun onCountryChosen(iso: String) {
        viewModel.selectCountry(iso)
    }

    private fun consumeInsets(v: View, insets: WindowInsets): WindowInsets {
        return insets.consumeSystemWindowInsets()
    }

    /**
     * For example, when the user taps "CA", the adapter emits "CA", selectCountry posts it, and
     * this method tells the target, marks "CA" in the list, logs country_code "CA" and pops the
     * controller.
     */
    private fun notifyCountrySelected(country: String) {
        (this.targetController as CountrySelectedListener).onCountrySelected(country)
        countryAdapter.selectedIso = country
        analytics.logEvent("login_select_country", bundleOf("country_code" to country))
        this.router.popCurrentController()
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.track(this)
    }

    /**
     * StatusViews calls this because setupViews registers this controller as its refreshHandler.
     */
    override fun onRefresh() {
        observeViewModel()
    }

    private fun observeViewModel() {
        // Both view model getters call the repository on each read, so every call here, including
        // one from a refresh, observes fresh LiveData.
        viewModel.countries.reObserve(this) { updateCountries(it) }
        // The !! assumes jurisdictions never emits null; a null value throws a
        // NullPointerException.
        viewModel.jurisdictions.reObserve(this) { handleCountriesState(it!!) }
    }

    /**
     * A null list becomes empty, and the StatusViews empty view then covers the list.
     */
    private fun updateCountries(countries: List<String>?) {
        countryAdapter.countryCodes = countries ?: emptyList()
    }

    private fun handleCountriesState(resource: Resource<List<Jurisdiction>>) {
        when (resource.status) {
            // When the view is null only the UI state is skipped; the adapter is still updated.
            Status.LOADING -> view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.LOADING)
            Status.SUCCESS -> {
                // On SUCCESS, null data is treated as an empty list, so the adapter is cleared
                // instead of keeping older entries.
                val jurisdictions = resource.data ?: emptyList()
                countryAdapter.jurisdictions = jurisdictions
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
            }
            Status.ERROR -> {
                // On ERROR, the jurisdictions are cleared before the error state is shown, and
                // showError receives null text if resources is null.
                countryAdapter.jurisdictions = emptyList()
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.ERROR)
                view?.findViewById<StatusViews>(R.id.statusViews)?.showError(resources?.getString(R.string.countries), null)
            }
            else -> {}
        }
    }
}
