/*
 * Hosts a ViewPager2 that holds either three pages (find parking, payment controller, account) or
 * two (payment controller, account), chosen once app settings load. The settings observer sets
 * hasSession and builds the pager. showPage, onBackPressed and the page-change callback each work
 * out the layout again from getFindParkingEnabled and hasSession, so they must map pages to
 * positions the same way setupPager built them. Each resume attaches the authorization observer,
 * which opens login when it reports false.
 */
package io.parking.core.ui.scenes.pager

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.account.AccountFragment
import app.findparking.FindParkingFragment
import app.pager.PagerAdapter
import app.pager.PagerViewModel
import paging.BasePageChangeCallback
import app.payment2.BaseActivity
import app.preferences.AppSettings
import app.resources.ViewIds
import app.session.BasePaymentController
import account.AccountStore
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import javax.inject.Inject
import app.navigation.MainNavigationEventHandler
import com.passportparking.mobile.parkwhiteplains.R
import widget.BottomBar

class PagerActivity : BaseActivity() {

    enum class Page {
        FIND_PARKING, ACTIVE_SESSION, ACCOUNT
    }

    override val screenName = "core_navigation"

    private val sessionObserver = Observer<Boolean> { onSessionChanged(it) }
    private val cachedViews: MutableMap<Int, View> = mutableMapOf()

    @Inject
    lateinit var viewModel: PagerViewModel
    private lateinit var bottomBar: BottomBar
    /**
     * Set from the loaded settings; when true, the three-page layout is used even if find parking
     * is off.
     */
    private var hasSession = false
    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_pager)
        bottomBar = BottomBar(this)

        if (notificationSource.contains("accountKey")) {
            AccountStore(notificationSource).setAccountKey("")
        }

        viewModel.getSettingsResource().observe(this, Observer {
            onResourceLoaded(it)
        })
    }

    override fun onDestroy() {
        // The adapter is cleared only when the activity is really finishing; during a
        // configuration change it is left in place.
        if (!isChangingConfigurations) {
            findCachedView<ViewPager2>(ViewIds.PAGER)!!.adapter = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        viewModel.getAuthorizationLiveData().reObserve(this, sessionObserver)
    }

    private fun onSessionChanged(ok: Boolean?) {
        // A null value is ignored; only an explicit false sends the user to login.
        if (ok == false) {
            mainNavigationEventHandler.navigateToLogin(this)
        }
    }

    private fun onResourceLoaded(resource: Resource<AppSettings>) {
        // Loading and error states are skipped, so the pager is built only after settings arrive.
        if (resource.status != Status.SUCCESS) {
            return
        }
        val settings = resource.data
        val hasFindParking = settings?.findParkingEnabled ?: false
        hasSession = !settings?.accountKey.isNullOrEmpty()
        // Either flag selects the three-page layout; e.g. findParkingEnabled false with a
        // non-empty accountKey still builds three pages.
        setupPager(hasFindParking || hasSession)
    }

    private fun setupPager(hasFindParking: Boolean) {
        val fragments = if (hasFindParking) listOf(
                FindParkingFragment(),
                BasePaymentController(),
                AccountFragment()
        )
        else listOf(
                BasePaymentController(),
                AccountFragment()
        )
        findCachedView<ViewPager2>(ViewIds.PAGER)!!.adapter = PagerAdapter(this, fragments)
        // A limit equal to the page count keeps every page's fragment created while it is off
        // screen.
        findCachedView<ViewPager2>(ViewIds.PAGER)!!.offscreenPageLimit = fragments.size
        // Opens on the payment controller page: index 1 with three pages, 0 with two.
        showPage(PagerActivity.Page.ACTIVE_SESSION)

        findCachedView<ViewPager2>(ViewIds.PAGER)!!.registerOnPageChangeCallback(PageChangeCallback())
    }

    inner class PageChangeCallback: BasePageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            var event = ""
            viewModel.getFindParkingEnabled { hasFindParking ->
                val swipe = !isDragging
                event = when {
                    // With three pages the positions are shifted by one, so the account events
                    // fire for positions 1 and 2 there and for 0 and 1 with two pages; the first
                    // of three pages logs an empty event name.
                    hasFindParking || hasSession -> when (position) {
                        1 -> if(swipe) "account_exit_tap" else "account_exit_swipe"
                        2 -> if(swipe) "account_myaccount" else "account_swipe"
                        else -> ""
                    }
                    else -> when (position) {
                        0 -> if(swipe) "account_exit_tap" else "account_exit_swipe"
                        1 -> if(swipe) "account_myaccount" else "account_swipe"
                        else -> ""
                    }
                }
                trackEvent(event, Bundle())
            }
        }
    }

    fun showPage(page: Page) {
        viewModel.getFindParkingEnabled { hasFindParking ->
            when {
                hasFindParking || hasSession -> when (page) {
                    Page.FIND_PARKING -> setCurrentPage(0)
                    Page.ACTIVE_SESSION -> setCurrentPage(1)
                    Page.ACCOUNT -> setCurrentPage(2)
                }
                else -> when (page) {
                    Page.FIND_PARKING -> setCurrentPage(0)
                    // With two pages there is no find parking page, so both FIND_PARKING and
                    // ACTIVE_SESSION land on index 0.
                    Page.ACTIVE_SESSION -> setCurrentPage(0)
                    Page.ACCOUNT -> setCurrentPage(1)
                }
            }
        }
    }

    override fun onBackPressed() {
        viewModel.getFindParkingEnabled { hasFindParking ->
            when {
                // Back from either side page returns to the payment page at index 1; from that
                // page the default back handling runs.
                hasFindParking || hasSession -> when (findCachedView<ViewPager2>(ViewIds.PAGER)?.currentItem) {
                    0 -> showPage(Page.ACTIVE_SESSION)
                    2 -> showPage(Page.ACTIVE_SESSION)
                    else -> super.onBackPressed()
                }
                else -> when (findCachedView<ViewPager2>(ViewIds.PAGER)?.currentItem) {
                    1 -> showPage(Page.ACTIVE_SESSION)
                    else -> super.onBackPressed()
                }
            }
        }
    }

    private fun setCurrentPage(position: Int) {
        findCachedView<ViewPager2>(ViewIds.PAGER)?.let {
            it.setCurrentItem(position, false)
        }
    }

    // Views found by id are kept in cachedViews so later lookups skip findViewById
    private fun <T : View> findCachedView(@IdRes id: Int): T? {
        // Unchecked cast: the caller's type parameter must match the view actually stored under
        // id.
        var view = cachedViews[id] as T?
        if (view == null) {
            view = findViewById(id)
            // A missing view is not cached, so later calls look it up again.
            if (view != null) {
                cachedViews[id] = view
            }
        }
        return view
    }
}
