/*
 * Shows the user's saved cards and wallets at checkout, lets the user pick one, and offers ways to
 * add a new card or wallet. initPayments must run before onViewCreated, because onViewCreated
 * reads the activity-scoped view models that initPayments assigns to lateinit fields. setupAdapter
 * merges the cards and wallets resources into a single status stream, and onStatusChanged hands
 * both lists to the adapter. A tapped item is written to SelectedPaymentSharedViewModel, followed
 * by a call to registerRouterListener. All configuration comes from the argument bundle that
 * newInstance builds under the Keys names.
 */
package app.checkout

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

import app.checkout.PaymentMethodAdapter.DisplayItem
import app.payment.PaymentMethod
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.ui.scroll.ToolbarElevationListener

import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment.WalletPaymentItem

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews

import java.util.Locale

import javax.inject.Inject

import analytics.AnalyticsTracker

import bottomsheet.BottomSheetOptionsFragment
import bottomsheet.BottomSheetOptionsViewModel

import app.navigation.MainNavigationEventHandler

/**
 * Presenter for the payment method selection screen.
 */
class PaymentMethodFragment(args: Bundle) : BasePaymentController(args), StatusViews.RefreshListener {


    /**
     * Opens the add-card, add-wallet, edit-card and wallet-details screens on the current router.
     */
    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler
    /**
     * Used here only to create SelectedPaymentSharedViewModel.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Supplies the zone, user, cards and wallets resources observed by this screen.
     */
    @Inject
    lateinit var viewModel: ZoneCheckoutViewModel
    /**
     * Scoped to the activity; its selectedOption stream delivers bottom-sheet choices to
     * onOptionSelected.
     */
    private lateinit var bottomSheetOptionsListViewModel: BottomSheetOptionsViewModel
    /**
     * Scoped to the activity, so the chosen payment and the inProgress flag outlive this screen.
     */
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    private lateinit var adapter: PaymentMethodAdapter
    /**
     * Assigned by onCardsLoaded and read by onStatusChanged when the lists are applied; a null
     * payload becomes an empty list.
     */
    private lateinit var cards: List<Card>
    /**
     * Assigned by onWalletsLoaded in the same way as cards.
     */
    private lateinit var wallets: List<Wallet>
    /**
     * Counts SUCCESS statuses since the last observeViewModel, and the lists are applied only once
     * it exceeds 1. Example: cards succeed (count 1, nothing shown), then wallets succeed (count
     * 2, both lists shown).
     */
    private var loadCount = 0
    /**
     * The current mediator is kept so that a refresh can detach statusObserver from it before
     * building a new one.
     */
    private var statusMediator: MediatorLiveData<Resource<Any>>? = null
    /**
     * The string ids of these two entries also identify the choice in onOptionSelected.
     */
    private val sheetOptions = arrayListOf(BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_creditcard, R.string.credit_card), BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_wallet, R.string.prefunded_wallet))
    /**
     * Observers are held as fields so that the same instance can be removed from an old mediator
     * and attached to a new one.
     */
    private val statusObserver = Observer<Resource<Any>> { onStatusChanged(it) }
    private val optionObserver = Observer<Int> { this.onOptionSelected(it) }

    override val screenName: String
        get() = "select_payment"

    /**
     * The title is visible only in the purchase-wallet flow. The bottom-sheet observer is bound
     * here, and an inProgress flag left on the shared model is cleared and followed by an
     * immediate registerRouterListener.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<TextView>(ViewIds.title)
            .visibility = if (args.getBoolean(Keys.FROM_PURCHASE_WALLET))
            View.VISIBLE else View.GONE
        viewModel.setZoneId(args.getLong(Keys.ZONE_ID))
        bottomSheetOptionsListViewModel.selectedOption().observe(this, optionObserver)
        if (paymentSharedViewModel.inProgress) {
            paymentSharedViewModel.inProgress = false
            registerRouterListener()
        }
        setupToolbar(view)
        // setupAdapter must run before setupRecyclerView, which hands the lateinit adapter to the
        // list.
        setupAdapter()
        setupRecyclerView(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_checkout_payment_list, container, false)
    }

    /**
     * Only shows the sheet; the user's choice comes back through BottomSheetOptionsViewModel, not
     * from this call.
     */
    private fun showPaymentOptions(sheetOptions: ArrayList<BottomSheetOptionsFragment.BottomSheetOption>) {
        val options = BottomSheetOptionsFragment.newInstance(sheetOptions)
        options.show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
    }

    /**
     * Leaving this screen goes through the same registerRouterListener call that follows a
     * selection.
     */
    override fun goBack() {
        registerRouterListener()
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.register(this)
        // Throws if no activity is attached. Using the activity as the owner lets other fragments
        // in that activity reach the same instances.
        bottomSheetOptionsListViewModel = activity?.let { ViewModelProvider(it as FragmentActivity).get(BottomSheetOptionsViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        paymentSharedViewModel = activity?.let { ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
    }


    /**
     * Adds the add-payment action, tints its icon with the accent colour, and routes every toolbar
     * click to handleMenuItemClick.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        val addMenuItem = toolbar.menu.findItem(R.id.action_add_payment_method)
        addMenuItem.icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
        toolbar.setOnMenuItemClickListener { item -> this.handleMenuItemClick(item!!) }
    }

    /**
     * The add action always returns true, even when PAYMENT_OPTIONS is absent and nothing happens.
     * In the purchase-wallet flow it goes straight to adding a card. Otherwise lowercase option
     * names are matched against the enum names: offers count as enabled whenever wallets are, so
     * ["wallet"] yields wallet true, offers true, cards false.
     */
    private fun handleMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_payment_method) {
            if (args.getBoolean(Keys.FROM_PURCHASE_WALLET)) {
                showAddCardScreen()
            } else {
                val allowedPaymentTypes = args.getStringArrayList(Keys.PAYMENT_OPTIONS)
                if (allowedPaymentTypes != null) {
                    //Is wallet enabled
                    val isWalletEnabled = allowedPaymentTypes.contains(DisplayItem.ItemType.WALLET.name.lowercase(Locale.ROOT))
                    //Is offer enabled
                    val isOffersEnabled = allowedPaymentTypes.contains(PaymentOption.PaymentOptionKeys.OFFER.name.lowercase(Locale.ROOT)) || isWalletEnabled
                    //Is Card Types
                    var isCardsEnabled = false
                    // Each credit-card enum name is tested, and a single match leaves the flag
                    // true.
                    for (card in PaymentOption.PaymentOptionCreditCards.values()) {
                        isCardsEnabled = isCardsEnabled || allowedPaymentTypes.contains(card.name.lowercase(Locale.ROOT))
                    }
                    //Resolve Action
                    val action = PaymentActionResolver.resolveAction(isWalletEnabled, isOffersEnabled, isCardsEnabled)
                    // Each of the four PaymentAddAction values has its own branch.
                    when (action) {
                        PaymentMethodFragment.PaymentAddAction.ADD_CARD -> showAddCardScreen()
                        PaymentMethodFragment.PaymentAddAction.ADD_WALLET -> showAddWalletScreen()
                        PaymentMethodFragment.PaymentAddAction.SHOW_OPTIONS -> showPaymentOptions(sheetOptions)
                        PaymentMethodFragment.PaymentAddAction.SHOW_ERROR -> showErrorMessage(R.string.existing_wallet_error)
                    }
                }
            }
            return true
        }
        // Any other menu item falls through to the base handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Show wallet creation screen.
     */
    private fun showAddWalletScreen() {
        // Passes the quote id from the arguments and this fragment along with the router.
        navigationHandler.showAddWallet(router, args.getLong(Keys.QUOTE_ID), this, true)
    }

    /**
     * Show credit card addition form.
     */
    private fun showAddCardScreen() {
        navigationHandler.showAddCard(router)
    }

    /**
     * Setup payment list adapter.
     */
    private fun setupAdapter() {
        // Called first so that the load counter and mediator are fresh before any list data
        // arrives.
        observeViewModel()
        // The preselected method comes from the arguments and is null when none was given.
        adapter = PaymentMethodAdapter(activity as Context, args.getParcelable(Keys.SELECTED_METHOD))
        // The click subscription is added to the screen's disposables.
        addIfNotNull(getDisposables(), adapter.itemClicks().subscribe { onPaymentMethodSelected(it) })
        // Wallet flags, allowed types and wallet ids are read back from arrays in the arguments
        // and are null when absent.
        adapter.setFlags(args.getBooleanArray(Keys.WALLET_FLAGS)?.toList())
        adapter.setAllowedTypes(args.getStringArrayList(Keys.PAYMENT_OPTIONS))
        adapter.setWalletIds(args.getLongArray(Keys.USER_WALLETS)?.toList())
        viewModel.zoneResource.observe(this, Observer<Resource<*>> { this.onZoneLoaded(it) })
        // In the purchase-wallet flow, PayPal is enabled when PAYMENT_OPTIONS contains the
        // lowercased PAYPAL type; with no options it is disabled. Otherwise onUserLoaded decides,
        // using a user load that passes true.
        if (args.getBoolean(Keys.FROM_PURCHASE_WALLET)) {
            adapter.setPayPalEnabled(args.getStringArrayList(Keys.PAYMENT_OPTIONS)?.contains(DisplayItem.ItemType.PAYPAL.toString().lowercase(Locale.ROOT)) ?: false)
        } else {
            viewModel.loadUser(true).observe(this, Observer<Resource<*>> { this.onUserLoaded(it) })
        }
    }

    /**
     * Handle clicks on a payment method.
     *
     * @param item Tapped item.
     */
    private fun onPaymentMethodSelected(item: DisplayItem) {
        // An expired card opens its edit screen, and a wallet item with an error opens wallet
        // details; neither case changes the selection. Any other item type is ignored.
        when (item.type) {
            DisplayItem.ItemType.CARD -> {
                val card = item.data as Card
                if (card.isExpired()) {
                    navigationHandler.showEditCard(router, card.id)
                    return
                }
                paymentSharedViewModel.setSelectedCard(card)
                paymentSharedViewModel.setSelectedPaymentMethod(CardPaymentItem(card))
                registerRouterListener()
            }
            DisplayItem.ItemType.WALLET -> {
                val wallet = item.data as Wallet
                if (item.error != null) {
                    navigationHandler.showWalletDetails(router, wallet.id)
                    return
                }
                paymentSharedViewModel.updateWallet(wallet)
                paymentSharedViewModel.setSelectedPaymentMethod(WalletPaymentItem(wallet))
                registerRouterListener()
            }
            DisplayItem.ItemType.PAYPAL -> {
                // PayPal and Google Pay are recorded with fixed item values rather than data from
                // the tapped row.
                paymentSharedViewModel.setSelectedPaymentMethod(PayPalPaymentItem(0))
                registerRouterListener()
            }
            DisplayItem.ItemType.GOOGLEPAY -> {
                paymentSharedViewModel.setSelectedPaymentMethod(EmptyPaymentItem(""))
                registerRouterListener()
            }
            else -> {
            }
        }
    }

    /**
     * Handle zone resource change.
     *
     * @param resource Resource representing the update zone object.
     */
    private fun onZoneLoaded(resource: Resource<*>?) {
        // A null resource or null data leaves the adapter's zone unchanged.
        val zone = resource?.data as Zone?
        if (zone != null) {
            adapter.setZone(zone)
        }
    }

    /**
     * Disable PayPal option in the list if the user does not have a paypal ID.
     *
     * @param resource Resource holding the user received from user endpoint.
     */
    private fun onUserLoaded(resource: Resource<*>) {
        // Loading and error states are ignored, so the PayPal flag keeps its previous value.
        if (resource.status !== Status.SUCCESS) {
            return
        }
        // PayPal is enabled only when a user is present and has a non-null paypalId.
        val user = resource.data as User?
        adapter.setPayPalEnabled(user != null && user.paypalId != null)
    }

    /**
     * Setup recyclerview from the view.
     *
     * @param view View with the recyclerview.
     */
    private fun setupRecyclerView(view: View) {
        // The status views act as the list's empty view, so the loading and error states show
        // while no rows exist. Scrolling adjusts the toolbar elevation.
        val recyclerView = view.findViewById<EmptyViewRecyclerView>(ViewIds.recyclerView)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        recyclerView.setEmptyView(view.findViewById(ViewIds.statusViews))
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        recyclerView.addOnScrollListener(ToolbarElevationListener(toolbar, activity as Activity))
    }

    /**
     * Setup the toolbar.
     *
     * @param view View with the toolbar.
     */
    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        initToolbar(toolbar)
    }

    /**
     * Observe view model and proxy state to state of the status view..
     */
    private fun observeViewModel() {
        // Resets the counter and detaches the observer from any previous mediator, then builds a
        // new mediator fed by both wallets and cards. Each source forwards only its status to
        // statusObserver.
        loadCount = 0
        statusMediator?.removeObserver(statusObserver)
        val viewStatus = MediatorLiveData<Resource<Any>>()
        statusMediator = viewStatus
        viewStatus.addSource(viewModel.walletsResource, Observer<Resource<*>> { onWalletsLoaded(viewStatus, it) })
        viewStatus.addSource(viewModel.cardsResource, Observer<Resource<*>> { onCardsLoaded(viewStatus, it) })
        viewStatus.reObserve(this, statusObserver)
    }

    @Suppress("UNCHECKED_CAST")
    private fun onCardsLoaded(viewStatus: MediatorLiveData<Resource<Any>>, resource: Resource<*>?) {
        if (resource != null) {
            cards = (resource.data as List<Card>?) ?: emptyList()
            viewStatus.setValue(Resource<Any>(resource.status, null, null, null))
        } else {
            viewStatus.value = null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun onWalletsLoaded(viewStatus: MediatorLiveData<Resource<Any>>, resource: Resource<*>?) {
        if (resource != null) {
            wallets = (resource.data as List<Wallet>?) ?: emptyList()
            viewStatus.setValue(Resource<Any>(resource.status, null, null, null))
        } else {
            viewStatus.value = null
        }
    }

    /**
     * Handle status changes from the view model.
     *
     * @param resource Resource holding the status.
     */
    private fun onStatusChanged(resource: Resource<*>?) {
        // Every SUCCESS increments loadCount, even when the lists are not yet applied. ERROR
        // clears the cards, shows the error state and registers this fragment as the refresh
        // handler. A null resource or any other status does nothing.
        when (resource?.status) {
            Status.SUCCESS -> if (++loadCount > 1) {
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
                adapter.setCards(this.cards)
                adapter.setWallets(this.wallets)
            }
            Status.ERROR -> {
                showServerError()
                adapter.setCards(emptyList())
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.showError(
                    resources?.getString(R.string.payments),
                    ContextCompat.getDrawable(activity as Context, R.drawable.cards))
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setRefreshHandler(this)
            }
            Status.LOADING -> view?.findViewById<StatusViews>(ViewIds.statusViews)
                ?.setState(StatusViews.State.LOADING)
            else -> {
            }
        }
    }

    /**
     * Rebuilds the status mediator, so after an error both sources must again report success
     * before the lists are shown.
     */
    override fun onRefresh() {
        observeViewModel()
    }

    /**
     * Handle click on payment options.
     *
     * @param id Resource id for the selected option.
     */
    private fun onOptionSelected(id: Int?) {
        // Matches the string ids used in sheetOptions; null or any other id is ignored.
        if (id == R.string.credit_card) {
            showAddCardScreen()
        } else if (id == R.string.prefunded_wallet) {
            showAddWalletScreen()
        }
    }

    /**
     * The outcome returned by PaymentActionResolver, with one branch for each value in
     * handleMenuItemClick.
     */
    enum class PaymentAddAction {
        ADD_CARD, ADD_WALLET, SHOW_OPTIONS, SHOW_ERROR
    }

    /**
     * Bundle keys written by newInstance and read throughout this fragment.
     */
    object Keys {
        const val ZONE_ID = "ZONE_ID"
        const val QUOTE_ID = "QUOTE_ID"
        const val PAYMENT_OPTIONS = "PAYMENT_OPTIONS"
        const val USER_WALLETS = "USER_WALLETS"
        const val WALLET_FLAGS = "WALLET_FLAGS"
        const val SELECTED_METHOD = "SELECTED_METHOD"
        const val FROM_PURCHASE_WALLET = "FROM_PURCHASE_WALLET"
    }

    companion object PaymentFragmentFactory {
        /**
         * Constructs an instance of [PaymentMethodFragment]
         *
         * @param zoneId           Id of the active zone.
         * @param quoteId          Quote id.
         * @param paymentOptions   List of enabled payment options.
         * @param userWallets      List of user wallets.
         * @param walletFlags      Flags for wallets.
         * @param selectedMethod   Preselected payment method.
         * @param fromPurchaseWall True if called from the purchase wallet flow.
         * @return New instance.
         */
        fun newInstance(zoneId: Long, quoteId: Long, paymentOptions: List<String>?, userWallets: List<Long>?, walletFlags: List<Boolean>?, selectedMethod: PaymentMethod?, fromPurchaseWall: Boolean): PaymentMethodFragment {
            // PAYMENT_OPTIONS is stored only when a list is given, so absence reads back as null.
            // Wallet ids and flags are stored as primitive arrays, or null, and setupAdapter turns
            // them back into lists.
            val args = Bundle()
            args.putLong(Keys.ZONE_ID, zoneId)
            args.putLong(Keys.QUOTE_ID, quoteId)
            if (paymentOptions != null) {
                args.putStringArrayList(Keys.PAYMENT_OPTIONS, ArrayList(paymentOptions))
            }
            args.putLongArray(Keys.USER_WALLETS, if (userWallets != null) userWallets.toLongArray() else null)
            args.putBooleanArray(Keys.WALLET_FLAGS, if (walletFlags != null) walletFlags.toBooleanArray() else null)
            args.putParcelable(Keys.SELECTED_METHOD, selectedMethod)
            args.putBoolean(Keys.FROM_PURCHASE_WALLET, fromPurchaseWall)
            return PaymentMethodFragment(args)
        }
    }
}
