/*
 * Lists the user's vehicles, opens one when tapped and offers an add action in the toolbar. On
 * attach it builds the adapter, wires the recycler and status views, and observes the view model's
 * vehicle resource, mapping loading, success and error onto StatusViews states. A refresh comes
 * either from StatusViews calling onRefresh or from the activity-scoped VehicleSharedViewModel
 * signal. That signal only retries when the last load failed. vehicleSharedViewModel is only set
 * in initPayments, which onRefreshRequested relies on.
 */
package app.vehicles

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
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
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

class VehicleListFragment : BasePaymentController(), StatusViews.RefreshListener {

  @Inject
  lateinit var viewModel: VehicleViewModel

  @Inject
  lateinit var navigationHandler: MainNavigationEventHandler

  private lateinit var vehicleSharedViewModel: VehicleSharedViewModel

  lateinit var adapter: VehicleListAdapter

  /**
   * Returned as screenName.
   */
  private var title = "vehicles"

  init {
    // The add-vehicle menu itself is inflated in clearToolbarMenu.
    setHasOptionsMenu(true)
  }

  private fun initAdapter() {
    adapter = VehicleListAdapter()
    // Kept in disposables with the controller's other subscriptions; each click opens that vehicle
    // by id.
    disposables.addIfNotNull(adapter.itemClicks().subscribe{ openVehicle(it) })
  }

  private fun openVehicle(vehicle: Vehicle) {
    // Passes the tapped vehicle's id, while the add menu calls the same handler with only the
    // router.
    navigationHandler.navigateToVehicle(router, null, vehicle.id)
  }

  private fun showVehicles(list: List<Vehicle>) {
    // Lookups are null-safe, so a result arriving without a view still updates the adapter but no
    // views.
    view?.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList)?.visibility = View.VISIBLE
    adapter.setItems(list)

    // An empty list shows the EMPTY state rather than a blank list.
    if(list.isNotEmpty()) {
      view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)

    }else {
      view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.EMPTY)
    }

  }

  private fun setupViews(view: View) {
    initAdapter()

    setupRecyclerView(view)
  }

  private fun setupRecyclerView(view: View) {
    val layoutManager = LinearLayoutManager(activity)
    view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList).layoutManager = layoutManager
    view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList).adapter = adapter
    view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList).emptyView = view.findViewById<StatusViews>(ViewIds.statusViews)
    view.findViewById<StatusViews>(ViewIds.statusViews).refreshHandler = this
  }

  private fun onRefreshRequested(refresh: Boolean?) {
    if(refresh == true) {
      retryIfError()
      // Writes false back after handling; only a true value triggers a retry.
      vehicleSharedViewModel.refreshSignal.value = false
    }
  }

  private fun onResourceChanged(resource: Resource<List<Vehicle>>?) {
    // A null resource or any other status reaches the empty else branch and changes nothing.
    when (resource?.status) {
      Status.SUCCESS -> {
        // Success with null data leaves the views as they were.
        resource.data?.let {
          showVehicles(it)
        }
      }
      Status.ERROR -> {
        // An error that still carries vehicles shows them instead of the error. Only a null or
        // empty list shows the server error with the vehicles title and plate icon.
        val list = resource.data
        if(!list.isNullOrEmpty()) {
          showVehicles(list)
        }else {
          showServerError()
          view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
          // activity!! throws if the controller has no activity at this point.
          view?.findViewById<StatusViews>(ViewIds.statusViews)?.showError(resources?.getString(R.string.vehicles), ContextCompat.getDrawable(activity!!, R.drawable.plate))
        }
      }
      Status.LOADING ->{
        view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.LOADING)
      }
        else -> {}
    }
  }

  private val vehicleListObserver = Observer { resource: Resource<List<Vehicle>>? ->
    onResourceChanged(resource)
  }

  private fun retryIfError() {
    // Only a failed load is retried; a loading or successful resource is left alone, so repeated
    // signals don't restart a load.
    if (viewModel.vehicles.value?.status == Status.ERROR) {
      onRefresh()
    }
  }

  private fun onMenuItemClick(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.action_add_vehicle -> {
        navigationHandler.navigateToVehicle(router)
        return true
      }
    }
    // Items other than add fall through to the default handling.
    return super.onOptionsItemSelected(item)
  }

  override fun onAttach(view: View) {

    super.onAttach(view)
    // Must run before observing, since showVehicles uses the adapter created here.
    setupViews(view)
    retryIfError()
    // Registers the same observer object on every attach.
    viewModel.vehicles.reObserve(this, vehicleListObserver)
    view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.title = activity?.getString(R.string.vehicles)
    val appBarLayout = view.findViewById<AppBarLayout>(ViewIds.appBar)
    // Uses the item count at this moment; it is not updated here when items arrive later.
    appBarLayout?.setAppBarDraggable(adapter.itemCount > 0)

    val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBar)
        .findViewById<MaterialToolbar>(ViewIds.toolbar)

    setupToolbar(toolbar, true)
  }

  override val screenName get() = title

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.view_vehicle_list, container, false)
  }

  override fun initPayments() {
    super.initPayments()
    AnalyticsTracker.track(this)
    // Activity-scoped so the list and other vehicle screens share one instance; a missing activity
    // throws.
    vehicleSharedViewModel =
        ((activity?.let { ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java) })
            ?: throw Exception("Invalid Activity"))

    vehicleSharedViewModel.refreshSignal.observe(this, refreshObserver)
  }

  override fun clearToolbarMenu(toolbar: MaterialToolbar) {
    super.clearToolbarMenu(toolbar)
    // Runs after the base clears the menu, so the add item is inflated again each time the toolbar
    // is reset.
    toolbar.inflateMenu(R.menu.menu_add_vehicle)
    val menuItem = toolbar.menu.findItem(R.id.action_add_vehicle)
    menuItem.icon?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))
    toolbar.setOnMenuItemClickListener { onMenuItemClick(it) }
  }

  override fun onRefresh() {
    // reload swaps in a new vehicles object, so the observer must be attached to the new one or it
    // would never see the reloaded data.
    viewModel.reload()
    viewModel.vehicles.reObserve(this, vehicleListObserver)
  }

  private val refreshObserver = Observer<Boolean> { onRefreshRequested(it) }

}
