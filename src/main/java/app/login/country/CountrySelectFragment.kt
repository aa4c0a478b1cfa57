/*
 * Shows the same country list as a fragment and passes the choice on through a view model scoped
 * to the activity. onCreate reads the current country from the arguments and gets the shared view
 * model, so both are ready before onViewCreated builds the adapter. When the adapter emits an ISO
 * code, selectCountry posts it to selectedCountry. The selectedCountry observer then calls
 * onCountrySelected, which stores the code in the shared view model, marks it in the list, logs
 * analytics and removes this fragment by its tag. The close icon on the toolbar removes the
 * fragment by the same tag.
 */
package app.login.country

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

import app.payment2.BaseToolbarController
import app.sessions.ui.addIfNotNull
import countries.CountryListAdapter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject
import io.parking.core.ui.widgets.EmptyViewRecyclerView

class CountrySelectFragment : BaseToolbarController(), StatusViews.RefreshListener {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var countryAdapter: CountryListAdapter

    private lateinit var countrySelected: String
    /**
     * Assigned in onCreate; onCountrySelected writes the chosen code here for other observers of
     * the activity's instance.
     */
    private lateinit var countrySelectedSharedViewModel: CountrySelectedSharedViewModel
    /**
     * setupViews reads this, so it must be injected before onViewCreated, or the lateinit access
     * throws.
     */
    @Inject
    lateinit var viewModel: CountrySelectViewModel

    // The key "COUNTRY_SELECTED_KEY" must match the one onCreate reads.
    companion object {
        fun newInstance(country: String): CountrySelectFragment {
            val fragment = CountrySelectFragment()
            val bundle = Bundle()
            bundle.putString("COUNTRY_SELECTED_KEY", country)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs before the toolbar setup, so the list and the observers are ready even
        // if the toolbar setup throws on a null activity.
        setupViews(view)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.countryListToolbar)
        setupToolbar(toolbar, true)
    }

    private fun setupViews(view: View) {
        // countrySelected is set in onCreate only when the argument is present; without it, this line
        // throws UninitializedPropertyAccessException.
        countryAdapter = CountryListAdapter(activity!!, countrySelected)
        // Each onViewCreated creates a new adapter and adds one more subscription to disposables.
        disposables.addIfNotNull(countryAdapter.isoObservable.subscribe { onCountryChosen(it) })
        observeViewModel()

        val countryList = view.findViewById<EmptyViewRecyclerView>(R.id.countryList)
        val statusViews = view.findViewById<StatusViews>(R.id.statusViews)
        countryList.adapter = countryAdapter
        // With this handler in place, a refresh from StatusViews calls onRefresh, which observes
        // the view model again.
        statusViews.refreshHandler = this
        countryList.emptyView = statusViews
        layoutManager = LinearLayoutManager(activity)
        countryList.layoutManager = layoutManager
        // The observer is bound to the view lifecycle owner, not to this fragment, so its lifetime
        // follows the view.
        viewLifecycleOwner.let {
            viewModel.selectedCountry.observe(it, Observer { country -> onCountrySelected(country) })
        }
    }

    private fun onCountryChosen(iso: String) {
        viewModel.selectCountry(iso)
    }

    /**
     * A null country skips the shared view model and the list highlight, but it is still logged
     * and the fragment is still dismissed.
     */
    private fun onCountrySelected(country: String?) {
        country?.let {
            countrySelectedSharedViewModel.setSelectedCountry(it)
            countryAdapter.selectedIso = it
        }
        // The country_code value passed here can be null.
        analytics.logEvent("login_select_country", bundleOf("country_code" to country))
        dismissSelectFragment()
    }

    // This only works if the fragment was added with the tag "COUNTRY_SELECTED_FRAGMENT";
    // otherwise, or when the activity is null, nothing is removed.
    private fun dismissSelectFragment() {
        val fm =  activity?.supportFragmentManager
        val fragment: Fragment? = activity?.supportFragmentManager?.findFragmentByTag("COUNTRY_SELECTED_FRAGMENT")
        // If either the manager or the tagged fragment is missing, no transaction is started.
        if (fm != null && fragment != null) {
            val transaction = fm.beginTransaction()
            transaction.remove(fragment)
            // commit schedules the removal, so the fragment is removed after this method returns,
            // not during the call.
            transaction.commit()
        }
    }

    override fun onRefresh() {
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.countries.reObserve(this) { updateCountries(it) }
        // This handler accepts a nullable Resource, so a null emission reaches the else branch and
        // changes nothing.
        viewModel.jurisdictions.reObserve(this) { handleCountriesState(it) }
    }

    private fun updateCountries(countries: List<String>?) {
        countryAdapter.countryCodes = countries ?: emptyList()
    }

    private fun handleCountriesState(resource: Resource<List<Jurisdiction>>?) {
        when (resource?.status) {
            Status.LOADING -> view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.LOADING)
            Status.SUCCESS -> {
                // For example, SUCCESS with null data clears the adapter's jurisdictions and still
                // shows SUCCESS_LOAD.
                val jurisdictions = resource?.data ?: emptyList()
                countryAdapter.jurisdictions = jurisdictions
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
            }
            Status.ERROR -> {
                countryAdapter.jurisdictions = emptyList()
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.ERROR)
                // requireContext throws if the fragment is no longer attached when an error
                // arrives.
                view?.findViewById<StatusViews>(R.id.statusViews)?.showError(requireContext().getString(R.string.countries), null)
            }
            else -> {}
        }
    }

    /**
     * After the base class clears the toolbar, the navigation button becomes a close icon that
     * dismisses the fragment.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        // The !! throws if the activity is null when the toolbar is set up.
        val closeIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        toolbar.navigationIcon = closeIcon
    }

    private fun onNavigationClick(view: View) {
        dismissSelectFragment()
    }

    // The shared view model is scoped to the activity, so other users of that same owner see the
    // same instance; a null activity throws.
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // If the argument is missing, countrySelected stays uninitialized.
        arguments?.getString("COUNTRY_SELECTED_KEY")?.let { countrySelected = it }
        activity?.let {
            // ViewModelProvider returns the same instance for the same activity, which is how the
            // choice reaches other screens.
            countrySelectedSharedViewModel = ViewModelProvider(it).get(CountrySelectedSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }
}
