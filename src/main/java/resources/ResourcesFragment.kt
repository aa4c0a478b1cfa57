/*
 * Shows the in-app resource links from the app settings as a list under a collapsing toolbar, and
 * opens a tapped link's URL through showTabWebView. onViewCreated sets up the toolbar first and
 * then starts observing the injected viewModel. Each settings update that carries inAppLinks
 * builds a fresh ResourcesAdapter, attaches it to the RecyclerView and subscribes to its clicks,
 * keeping that subscription in disposables.
 */
package resources

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsTracker
import app.helpers.showTabWebView
import app.payment2.BasePaymentController
import app.preferences.AppSettings
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.InAppLink
import io.parking.core.data.Resource
import javax.inject.Inject

open class ResourcesFragment: BasePaymentController() {

    @Inject lateinit var viewModel: ResourcesViewModel
    private lateinit var resourcesAdapter: ResourcesAdapter
    private var title = "resources"

    private fun observeViewModel() {
        // Observes with this controller as lifecycle owner, so LiveData delivers updates only
        // while it is active.
        viewModel.getResources().observe(this) { it ->
            onResourceChanged(it)
        }
    }

    private fun onResourceChanged(it: Resource<AppSettings>) {
        // Updates with no data or no inAppLinks are ignored, so loading and error states leave the
        // current list on screen.
        it.data?.inAppLinks?.let { it ->
            showResources(it)
        }
    }

    private fun showResources(list: List<InAppLink>) {
        // A new adapter is built on every update, and each one gets its own click subscription
        // below.
        resourcesAdapter = ResourcesAdapter().apply { setLinks(list) }
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.layoutManager = LinearLayoutManager(activity)
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter = resourcesAdapter
        disposables.addIfNotNull(resourcesAdapter.clickObservable.subscribe { onSelection(it) })
    }

    private fun onSelection(s: String) {
        // Hands the URL to showTabWebView together with showServerError as a function reference.
        showTabWebView(s, ::showServerError)
    }

    private fun setupToolbar(view: View) {
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbarLayout).title = activity?.getString(R.string.resources)
        configBackButton(view.findViewById<AppBarLayout>(ViewIds.appBarLayout).findViewById<MaterialToolbar>(ViewIds.toolbar), true)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(view)
        observeViewModel()
    }

    /**
     * Reports the fixed value of title, independent of the localized toolbar title set in
     * setupToolbar.
     */
    override val screenName get() = title

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_resources, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        // Registers with AnalyticsTracker after the base setup in super.initPayments has run.
        AnalyticsTracker.register(this)
    }
}
