/*
 * Shows the account screen: a toolbar and a list of menu rows, where tapping a row logs an
 * analytics event and opens ControllerActivity for the matching controller type. On view creation,
 * setupRecyclerView builds the adapter and attaches it to the list. Building the adapter may start
 * observing app settings. A successful settings load records the resources flag in the view model
 * and, when it is set, appends the resources row to the adapter. The view model's pending flag is
 * shared state: it decides whether settings are observed and whether the adapter starts with the
 * resources row.
 */
package app.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.navigation.MainNavigationEventHandler
import app.payment2.BaseToolbarController
import app.preferences.AppSettings
import app.resources.ViewIds
import app.subscriptions.Subscription
import app.ui.scroll.ToolbarElevationListener
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import javax.inject.Inject

class AccountFragment : BaseToolbarController() {
    private var screenName25 = "myaccount"

    @Inject
    lateinit var navigator: MainNavigationEventHandler

    @Inject
    lateinit var viewModel: AccountViewModel
    override val screenName: String get() = screenName25

    private lateinit var adapter: MenuAdapter
    /**
     * Holds the subscription to the adapter's click events, assigned again in setupAdapter each
     * time the view is created.
     */
    private var menuSubscription: Subscription? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_account, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)


        setupRecyclerView(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Kept as one property so the same observer instance is passed to reObserve on every view
     * creation.
     */
    private val resourceObserver = Observer<Resource<AppSettings>> { resource ->
        handleResource(
            resource
        )
    }

    /**
     * Only SUCCESS with non-null data has an effect; every other status, and a success without
     * data, is ignored.
     */
    private fun handleResource(resource: Resource<AppSettings>) {
        when (resource.status) {
            Status.SUCCESS -> {
                resource.data?.let { settings ->
                    val showResources = settings.showResources()
                    // Saving the flag makes later setupAdapter calls skip observing and build the
                    // adapter with or without the resources row directly.
                    viewModel.pending = showResources


                    if (showResources) {
                        // Append the resources entry and refresh the list
                        val items = adapter.menuItems
                        // The list is changed in place and assigned back, then
                        // notifyDataSetChanged redraws every row, including the header at position
                        // 0.
                        items.add(adapter.resourcesItem)
                        adapter.menuItems = items

                        adapter.notifyDataSetChanged()
                    }


                }
            }

            else -> {}
        }

    }

    /**
     * Anything other than a MenuEvent is dropped; each menu type logs its own analytics event
     * name, with no parameters, and picks the controller to open.
     */
    private fun onMenuEvent(o: Any) {
        if (o !is MenuAdapter.MenuEvent) {
            return
        }

        // Because this when is used as an expression, it must cover every MenuType, so a new type
        // in MenuAdapter needs a branch here or the build fails.
        val destination = when (o.type) {
            MenuAdapter.MenuType.ACCOUNT -> {

                analytics.logEvent(
                    "account_profile",
                    null
                )

                ControllerActivity.Companion.ControllerType.ACCOUNT_CONTROLLER
            }

            MenuAdapter.MenuType.PARKING_HISTORY -> {

                analytics.logEvent(
                    "account_parking_history",
                    null
                )

                ControllerActivity.Companion.ControllerType.PARKING_HISTORY_CONTROLLER
            }

            MenuAdapter.MenuType.PAYMENT -> {
                analytics.logEvent(
                    "account_payments",
                    null
                )

                ControllerActivity.Companion.ControllerType.PAYMENT_CONTROLLER
            }

            MenuAdapter.MenuType.VEHICLES -> {
                analytics.logEvent(
                    "account_vehicles",
                    null
                )

                ControllerActivity.Companion.ControllerType.VEHICLES_CONTROLLER
            }

            MenuAdapter.MenuType.SUPPORT -> {
                analytics.logEvent(
                    "account_support",
                    null
                )

                ControllerActivity.Companion.ControllerType.SUPPORT_CONTROLLER
            }

            MenuAdapter.MenuType.SETTINGS -> {
                analytics.logEvent(
                    "account_settings",
                    null
                )

                ControllerActivity.Companion.ControllerType.SETTINGS_CONTROLLER
            }

            MenuAdapter.MenuType.RESOURCES -> {
                analytics.logEvent(
                    "account_resources",
                    null
                )

                ControllerActivity.Companion.ControllerType.RESOURCES_CONTROLLER
            }
        }

        // The chosen controller type travels to ControllerActivity as the "CONTROLLER_KEY" extra.
        startActivity(
            Intent(
                activity,
                ControllerActivity::class.java
            ).putExtra("CONTROLLER_KEY", destination)
        )
    }


    private fun setupRecyclerView(view: View) {

        // Must run before setAdapter below, because adapter is lateinit and reading it while
        // unassigned throws.
        setupAdapter()
        val recycler = view.findViewById<RecyclerView>(ViewIds.accountList)
        recycler?.let {
            val hostActivity = activity
            val layoutManager = LinearLayoutManager(hostActivity)
            recycler.setLayoutManager(layoutManager)
        }

        view.findViewById<RecyclerView>(ViewIds.accountList)?.setAdapter(adapter)

        // The elevation listener is added only when the layout has a toolbar, and it receives that
        // toolbar and the host activity cast to Activity.
        if (view.findViewById<MaterialToolbar>(ViewIds.toolbar) != null)
            view.findViewById<RecyclerView>(ViewIds.accountList)?.addOnScrollListener(ToolbarElevationListener(
                view.findViewById<MaterialToolbar>(ViewIds.toolbar),
                activity as Activity
            )
            )
    }
    private fun setupAdapter() {
        // Settings are observed only while the resources flag is still unknown
        if (viewModel.pending == null)
            viewModel.observeSettings().reObserve(this, resourceObserver)

        // The first locale of the current configuration is passed to the adapter, which uses it to
        // format the header date.
        val locale = ConfigurationCompat.getLocales(resources.configuration).get(0)
        with(activity as Context) {
            // When pending is null or false, the adapter starts without the resources row; when it
            // is true, the row is added at construction.
            adapter = MenuAdapter(locale, this, viewModel.pending)
        }
        // Every menu row click reaches onMenuEvent through this subscription.
        menuSubscription = adapter.events().subscribe { onMenuEvent(it) }
    }




}
