/*
 * Runs the jurisdiction search screen: it wires the results list and search bar, waits for the
 * view model's filtered countries, then feeds each search term into the view model and shows the
 * posted results. Country loading drives the status views, and no search subscription exists until
 * a successful load provides data. Settings loaded in initPayments set the preferred and allowed
 * codes, which only shape countries emissions mapped after they are assigned. Tapped results leave
 * through resultsFlow.
 */
package jurisdiction

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.payment2.BasePaymentController
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Status
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.ui.widgets.search.SearchBar
import io.reactivex.disposables.Disposable
import app.resources.ViewIds
import javax.inject.Inject

class JurisdictionSearchFragment constructor(
    args: Bundle
) : BasePaymentController(args) {

    companion object {
        private const val ARG_COUNTRY_CODE = "ARG_COUNTRY_CODE"

        // Create a new fragment instance.
        fun newInstance(countryCode: String?): JurisdictionSearchFragment {
            // A null country code is stored as is, and initPayments then skips it.
            val args = Bundle().apply {
                putString(ARG_COUNTRY_CODE, countryCode)
            }
            return JurisdictionSearchFragment(args)
        }
    }

    /**
     * The view model responsible for loading jurisdictions
     */
    @Inject lateinit var viewModel: JurisdictionSearchViewModel

    private val resultsAdapter = JurisdictionResultsAdapter()
    /**
     * Exposes the adapter's row clicks so callers can react to a chosen result.
     */
    val resultsFlow = resultsAdapter.itemClicks()

    /**
     * Holds the single search-term subscription so a later successful load can replace it.
     */
    private var querySubscription: Disposable? = null

    override val screenName = "jurisdiction_search"

    init {
        setHasOptionsMenu(true)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_jurisdiction_search, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // setup results list
        val layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<EmptyViewRecyclerView>(ViewIds.resultsList)?.run {
            this.layoutManager = layoutManager
            adapter = resultsAdapter
        }

        // set up search bar
        view.findViewById<SearchBar>(ViewIds.searchBar).run {
            requestFocus()

            // handle the search bar's back button
            onBackPress = { registerRouterListener() }
        }

        // set empty view
        view.findViewById<EmptyViewRecyclerView>(ViewIds.resultsList)
            .emptyView = view.findViewById<StatusViews>(ViewIds.statusViews)

        // observe countries
        viewModel.countries.observe(this@JurisdictionSearchFragment) { result ->
            when (result?.status) {
                Status.SUCCESS -> {
                    result.data?.let {
                        // Stores the filtered list that updateQuery searches on every term.
                        viewModel.jurisdictions = it

                        // setup query listener
                        querySubscription?.dispose()
                        // The adapter's query is set before the search posts its results, so rows
                        // bound for those results highlight the same term.
                        querySubscription = view.findViewById<SearchBar>(ViewIds.searchBar).searchTermChanges().subscribe { query ->
                            resultsAdapter.query = query
                            viewModel.updateQuery(query)
                        }
                    }

                    // SUCCESS_LOAD is shown even when the success carries no data, leaving the
                    // list empty.
                    view.findViewById<StatusViews>(ViewIds.statusViews)
                        .setState(StatusViews.State.SUCCESS_LOAD)
                }
                Status.ERROR -> {
                    view.findViewById<StatusViews>(ViewIds.statusViews).setState(StatusViews.State.ERROR)
                    view.findViewById<StatusViews>(ViewIds.statusViews).showError(resources?.getString(R.string.search), null)
                }
                Status.LOADING -> {
                    view.findViewById<StatusViews>(ViewIds.statusViews).setState(StatusViews.State.LOADING)
                }
                else -> {}
            }
        }

        // Receives the lists posted by searchJurisdictions, including the empty list from
        // clearResults.
        viewModel.results.observe(this@JurisdictionSearchFragment) {
            it?.let {
                resultsAdapter.submitList(it)
                // Rows the diff keeps are bound again, so they highlight the current query too.
                resultsAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.instance.track(this)

        // A non-empty stored country code wins, otherwise the argument passed to newInstance is
        // used, and otherwise preferredCode keeps its default.
        viewModel.appSettingsRepository.getSettings(true)
                .observe(this@JurisdictionSearchFragment) { result ->
                    if (result.data?.getCountryCode()?.isNotEmpty() == true) {
                        viewModel.preferredCode = result.data!!.getCountryCode()!!
                    } else {
                        // Set the country code if passed in the arguments
                        arguments?.getString(ARG_COUNTRY_CODE)?.let { code ->
                            viewModel.preferredCode = code
                        }
                    }

                    // Allowed codes are only replaced by a non-empty list, so an empty setting
                    // keeps the earlier value.
                    if (result.data?.getAllowedCodes()?.isNotEmpty() == true) {
                        viewModel.allowedCodes = result.data!!.getAllowedCodes()!!
                    }
                }
    }
}
