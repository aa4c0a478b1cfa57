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
import kotlinx.android.synthetic.main.view_country_list.view.*

class CountrySelectFragment : BaseToolbarController(), StatusViews.RefreshListener {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var countryAdapter: CountryListAdapter

    private lateinit var countrySelected: String
    private lateinit var countrySelectedSharedViewModel: CountrySelectedSharedViewModel
    lateinit var viewModel: CountrySelectViewModel

    // The key "COUNTRY_SELECTED_KEY" must match the one a1 reads.
    companion object {
        fun newInstance(country: String): CountrySelectFragment {
            val fragment = CountrySelectFragment()
            val bundle = Bundle()
            bundle.putString("COUNTRY_SELECTED_KEY", country)
            fragment.n2(bundle)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        val toolbar = view.countryListToolbar
        setupToolbar(toolbar, true)
    }

    private fun setupViews(view: View) {
        // countrySelected is set in a1 only when the argument is present; without it, this line
        // throws UninitializedPropertyAccessException.
        countryAdapter = CountryListAdapter(L()!!, countrySelected)
        getDisposables().addIfNotNull(countryAdapter.isoObservable.F { onCountryChosen(it) })
        observeViewModel()

        view.countryList.adapter = countryAdapter
        view.statusViews.setRefreshHandler(this)
        view.countryList.setEmptyView(view.statusViews)
        layoutManager = LinearLayoutManager(L())
        view.countryList.layoutManager = layoutManager
        // The observer is bound to B0(), not to this fragment, so its lifetime follows B0().
        B0().let {
            viewModel.selectedCountry.observe(it, Observer { country -> onCountrySelected(country) })
        }
    }

    private fun onCountryChosen(iso: String) {
        viewModel.selectCountry(iso)
    }

    // A null country skips the shared view model and the adapter, but it is still logged as a null
    // code and still closes the screen.
    private fun onCountrySelected(country: String?) {
        country?.let {
            countrySelectedSharedViewModel.setSelectedCountry(it)
            countryAdapter.selectedIso = it
        }
        analytics.logEvent("login_select_country", bundleOf("country_code" to country))
        dismissSelectFragment()
    }

    // This only works if the fragment was added with the tag "COUNTRY_SELECTED_FRAGMENT";
    // otherwise, or when L() is null, nothing is removed.
    private fun dismissSelectFragment() {
        val fm =  L()?.z()
        val fragment: Fragment? = L()?.z()?.findFragmentByTag("COUNTRY_SELECTED_FRAGMENT")
        if (fm != null && fragment != null) {
            val transaction = fm.beginTransaction()
            transaction.n(fragment)
            transaction.g()
        }
    }

    override fun onRefresh() {
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.countries.reObserve(this) { updateCountries(it) }
        // A null resource falls through to the else branch and is ignored.
        viewModel.jurisdictions.reObserve(this) { handleCountriesState(it) }
    }

    private fun updateCountries(countries: List<String>?) {
        countryAdapter.countryCodes = countries ?: emptyList()
    }

    private fun handleCountriesState(resource: Resource<List<Jurisdiction>>?) {
        when (resource?.status) {
            Status.LOADING -> A0()?.statusViews?.state = StatusViews.State.LOADING
            Status.SUCCESS -> {
                val jurisdictions = resource?.data ?: emptyList()
                countryAdapter.jurisdictions = jurisdictions
                A0()?.statusViews?.state = StatusViews.State.SUCCESS_LOAD
            }
            Status.ERROR -> {
                countryAdapter.jurisdictions = emptyList()
                A0()?.statusViews?.state = StatusViews.State.ERROR
                A0()?.statusViews?.showError(n0().getString(R.string.countries), null)
            }
            else -> {}
        }
    }

    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        // The !! throws if L() is null when the toolbar is set up.
        val closeIcon = ContextCompat.getDrawable(L()!!, R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        toolbar.navigationIcon = closeIcon
    }

    private fun onNavigationClick(view: View) {
        dismissSelectFragment()
    }

    // The shared view model is scoped to L(), so other users of that same owner see the same
    // instance; a null L() throws.
    override fun a1(bundle: Bundle?) {
        super.a1(bundle)
        Q()?.getString("COUNTRY_SELECTED_KEY")?.let { countrySelected = it }
        L()?.let {
            countrySelectedSharedViewModel = ViewModelProvider(it).get(CountrySelectedSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }
}
