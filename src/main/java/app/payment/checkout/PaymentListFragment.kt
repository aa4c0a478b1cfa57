/*
 * Shows the user's saved payment methods (cards, wallets, PayPal and optionally Google Pay) in a
 * list, and lets the user pick one or add a new one. Data comes from CheckoutViewModel: onRefresh
 * starts three fetches, and every state emission goes through onPaymentsStateChanged, which fills
 * the adapter or switches the status view between loading, empty and error. The Bundle flags from
 * newInstance decide what a tap does: open a details screen, or store the choice in
 * activity-scoped shared view models and then call registerRouterListener, in manage-wallet mode
 * after updating the wallet first. sharedEditWalletViewModel is only assigned in onAttach, so the
 * toolbar and item-click handlers rely on attach having run.
 */
package app.payment.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

import analytics.AnalyticsTracker
import app.bottommenu.BottomMenuBuilder
import app.navigation.MainNavigationEventHandler
import app.payment.PaymentMethod
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment2.BasePaymentController
import app.sessions.ui.addIfNotNull
import app.sessions.ui.setAppBarDraggable
import app.checkout.PaymentMethodAdapter
import app.checkout.SelectedPaymentSharedViewModel
import app.wallet2.SharedEditWalletViewModel

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews

import java.util.Locale

import javax.inject.Inject

open class PaymentListFragment(args: Bundle) : BasePaymentController(args), StatusViews.RefreshListener {
    init {
        // RETAIN_DETACH keeps the inflated view across detach, so onAttach can run again on the
        // same view and builds a fresh adapter each time.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    companion object {
        /**
         * fromManageWallet as null leaves its key out, and getBoolean then reads false; a null
         * offerPaymentOptions leaves that key out too, which later gives no Google Pay and an
         * empty add-method label list.
         */
        fun newInstance(
            setupProfileScreenDuringOnboarding: Boolean = false,
            fromEditWallet: Boolean = false,
            fromManageWallet: Boolean? = false,
            selectedMethod: PaymentMethod?,
            offerPaymentOptions: List<String>? = null
        ): PaymentListFragment {

            return PaymentListFragment(
                Bundle().apply {
                    putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileScreenDuringOnboarding)
                    putBoolean("FROM_EDIT_WALLET", fromEditWallet)
                    fromManageWallet?.let { putBoolean("KEY_FROM_MANAGE_WALLET", it) }
                    putParcelable("SELECTED_METHOD", selectedMethod)
                    offerPaymentOptions?.let { putStringArrayList("OFFER_PAYMENT_OPTIONS", ArrayList(it)) }
                })
        }
    }

    @Inject
    lateinit var viewModel: CheckoutViewModel
    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Scoped to the activity; another screen sets its flag to true to ask this list to reload, see
     * onDismissRequested.
     */
    private lateinit var cardListSharedViewModel: GPayFlagViewModel
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    lateinit var adapter: CardListAdapter
    lateinit var recyclerView: EmptyViewRecyclerView

    /**
     * Forwards every CheckoutViewModel state emission, including loading states, to the state
     * handler.
     */
    private val offerObserver =
        Observer<CheckoutViewModel.ViewState> {
            onPaymentsStateChanged(it)
        }

    private val editWalletObserver = Observer<Boolean> { showError ->
        onDismissRequested(showError)
    }

    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    override val screenName = "payments"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_payment_list, container, false)

    /**
     * Both observers use this controller as lifecycle owner, so they are removed with its
     * lifecycle rather than by hand.
     */
    override fun initPayments() {
        super.initPayments()

        AnalyticsTracker.setCurrentScreen(this)

        viewModel.state.observe(
            this, offerObserver
        )

        // Without an attached activity this throws instead of leaving the lateinit unset.
        cardListSharedViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity)
                .get(GPayFlagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        paymentSharedViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        cardListSharedViewModel.flag.observe(
            this,
            editWalletObserver
        )
        // Google Pay is offered only when the options list contains the lowercased enum name, e.g.
        // ["credit_card", "googlepay"] gives true, while a missing list gives false.
        viewModel.setHasGPay(args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.any { it == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) } ?: false)
    }

    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        // After the base class clears the menu, the add-payment action is inflated again so it
        // survives every menu reset.
        super.clearToolbarMenu(toolbar)
        setupToolbar(toolbar)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Adapter and recycler must exist before bindInitialData, because bindData writes into
        // both lateinit fields.
        setupViews(view)
        bindInitialData()
        // Set the collapsible toolbar title
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.apply {
            title = if (args.getBoolean("FROM_EDIT_WALLET")) {
                activity?.getString(R.string.funding_source)
            } else {
                activity?.getString(R.string.payment)
            }
        }

        // Get SharedEditWalletViewModel from the hosting activity
        sharedEditWalletViewModel = activity?.run { ViewModelProvider(this as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")


        // Preselection is only flagged when a selection already exists, so the caller does not try
        // to preselect null.
        if (args.getBoolean("FROM_EDIT_WALLET") || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            if (sharedEditWalletViewModel.getSelectedPaymentItem() != null) {
                sharedEditWalletViewModel.setPreselectPending(true)
            }
        }

        view.findViewById<AppBarLayout>(R.id.app_bar_layout)?.apply {
            // Checked once here, after bindInitialData may have filled the adapter from cached
            // state.
            setAppBarDraggable(adapter.itemCount > 0)
        }

        val toolbar = view.findViewById<AppBarLayout>(R.id.app_bar_layout).findViewById<MaterialToolbar>(R.id.toolbar)

        initToolbar(toolbar, true)
    }

    /**
     * Each fetch reports back through viewModel.state, so the UI updates in onPaymentsStateChanged
     * and not here; also called by the status view's retry through refreshHandler.
     */
    override fun onRefresh() {
        viewModel.fetchUser()
        viewModel.fetchCards()
        viewModel.fetchWallets()
    }

    private fun setupViews(view: View) {
        setupAdapter()
        setupRecyclerView(view)
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById<EmptyViewRecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // The status container is the empty view, and it is shown right away until data is bound.
        recyclerView.emptyView = view.findViewById<StatusViews>(R.id.status_container)
        recyclerView.showEmptyView()
        view.findViewById<StatusViews>(R.id.status_container).refreshHandler = this
    }

    private fun setupToolbar(toolbar: MaterialToolbar) {
        toolbar.inflateMenu(R.menu.menu_add_payment_method)

        toolbar.menu
            .findItem(R.id.action_add_payment_method)
            .icon
            ?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))

        toolbar.setOnMenuItemClickListener { item -> onToolbarMenuItemClick(item) }
        toolbar.setNavigationOnClickListener { view -> onToolbarNavigationClick(view) }
    }

    /**
     * Several offered types open a chooser; exactly one goes straight to it; none falls back to
     * credit card, e.g. ["paypal"] opens add PayPal, and a missing list opens add card.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_add_payment_method) {
            val labels = getAvailablePaymentLabels()
            if (labels.size > 1) {
                selectPaymentMethodDialog(labels)
            } else {
                val selected = labels.firstOrNull() ?: getStringOrEmpty(R.string.credit_card)
                navigateToPaymentMethod(selected)
            }
            true
        } else super.onOptionsItemSelected(item)

    /**
     * In manage-wallet mode, back writes the current selection back, flags preselection and hands
     * off through registerRouterListener instead of popping with goBack.
     */
    private fun onToolbarNavigationClick(view: View) {
        if(args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
            sharedEditWalletViewModel.setSelectedPaymentItem(sharedEditWalletViewModel.getSelectedPaymentItem())
            sharedEditWalletViewModel.setPreselectPending(true)

            paymentSharedViewModel.setShowError(false)
            registerRouterListener()
        } else {
            paymentSharedViewModel.setShowError(false)
            goBack()
        }
    }

    /**
     * hasNoDataErrors returns true when cards or wallets are in ERROR, so that case refetches.
     * Otherwise cached state is bound only if cards, wallets, user and the Google Pay flag are all
     * non-null, and any gap also refetches.
     */
    private fun bindInitialData() {
        if (hasNoDataErrors()) {
            onRefresh()
        } else {
            val cards = viewModel.state.value?.availableCards?.data
            val wallets = viewModel.state.value?.availableWallets?.data
            val user = viewModel.state.value?.user?.data
            val gPay = viewModel.state.value?.hasGPay
            if (cards !== null && wallets !== null && user != null && gPay != null) {
                bindData(
                    cards,
                    wallets,
                    user.paypalId,
                    gPay
                )
            } else {
                onRefresh()
            }
        }
    }

    /**
     * Two paths. On a settled failure, cached lists are still shown if present, otherwise the
     * error state. On no failure, data is bound only when all three resources are SUCCESS;
     * anything else, including a null resource, shows LOADING. Example: cards SUCCESS, wallets
     * LOADING, user SUCCESS shows LOADING. hasGPay is asserted non-null on both bind paths.
     */
    private fun onPaymentsStateChanged(state: CheckoutViewModel.ViewState) {
        val cardStatus = state.availableCards?.status
        val walletStatus = state.availableWallets?.status
        val userStatus = state.user?.status
        if (isAnyStatusFailed(cardStatus, walletStatus, userStatus)) {
            val cards = state.availableCards?.data
            val wallets = state.availableWallets?.data
            val paypalId = state.user?.data?.paypalId
            val showContent = showContentIfLoaded(
                cards, wallets, paypalId, state.hasGPay!!
            )
            if (!showContent) {
                showErrorState()
            }
        } else {
            val cards = state.availableCards?.data
            val wallets = state.availableWallets?.data
            val user = state.user?.data

            if (state.availableCards?.status == Status.SUCCESS &&
                state.availableWallets?.status == Status.SUCCESS &&
                state.user?.status == Status.SUCCESS) {
                bindData(
                    cards,
                    wallets,
                    user?.paypalId,
                    state.hasGPay!!
                )
                view?.findViewById<StatusViews>(R.id.status_container)?.setState(StatusViews.State.SUCCESS_LOAD)
                // EMPTY replaces SUCCESS_LOAD when the adapter ends up with no cards, no wallets
                // and no PayPal id.
                if (adapter.cards.isEmpty() && adapter.wallets.isEmpty() && adapter.paypalId == null) {
                    view?.findViewById<StatusViews>(R.id.status_container)?.setState(StatusViews.State.EMPTY)
                }
            } else {
                view?.findViewById<StatusViews>(R.id.status_container)?.setState(StatusViews.State.LOADING)
            }
        }
    }

    /**
     * A null selection does nothing. Otherwise the wallet keeps its autoRecharge and
     * rechargeAmount, and only its payment method changes.
     */
    private fun updateWallet(wallet: Wallet, selectedItem: PaymentMethod?) {
        if (selectedItem != null) {
            viewModel.updateWalletForPayment(
                wallet.id,
                selectedItem,
                wallet.autoRecharge,
                wallet.rechargeAmount
            )
                .observe(this) { resource ->
                    onUpdateWalletResult(resource)
                }
        }
    }

    /**
     * On success, wallets are fetched again with the force argument true before leaving, so the
     * next screen sees the updated wallet. LOADING and other statuses are ignored until a final
     * status arrives.
     */
    private fun onUpdateWalletResult(resource: Resource<*>) {
        when (resource.status) {
            Status.SUCCESS -> {
                viewModel.walletRepository.getWallets(true).observe(this) { resource ->
                    onWalletsRefreshed(resource)
                }
            }
            Status.ERROR -> {
                //Display server error message
                showServerError()
                registerRouterListener()
            }
            else -> {}
        }
    }

    /**
     * Success and error of the wallet reload both leave the screen. A pending error flag on the
     * shared payment model is cleared and its button re-enabled first.
     */
    private fun onWalletsRefreshed(resource: Resource<*>) {
        when (resource.status) {
            Status.SUCCESS,
            Status.ERROR -> {
                if (paymentSharedViewModel.showError.value == true) {
                    paymentSharedViewModel.setButtonEnabled(true)
                    paymentSharedViewModel.setShowError(false)
                }
                registerRouterListener()
            }
            else -> {
            }
        }
    }

    /**
     * Open so subclasses can supply another adapter. The preselected method comes from args, and
     * the click subscription is tied to disposables.
     */
    open fun setupAdapter() {
        adapter = CardListAdapter(activity!!, args.getParcelable<PaymentMethod>("SELECTED_METHOD"))
        disposables.addIfNotNull(adapter.itemClicks.subscribe { item ->
            handlePaymentItemClick(item)
        })
    }

    /**
     * Uses only the first available wallet for manage-wallet updates; if there is none, the
     * selection is stored but nothing else happens.
     */
    private fun handlePaymentItemClick(
        item: PaymentMethodAdapter.DisplayItem
    ) {

        val wallet = viewModel.state.value?.availableWallets?.data?.firstOrNull()

        when (item.type) {
            PaymentMethodAdapter.DisplayItem.ItemType.CARD -> {
                // Edit-wallet mode stores the card as the wallet's funding source. Onboarding
                // stores it as the chosen payment method. Otherwise the card's details screen
                // opens.
                if (args.getBoolean("FROM_EDIT_WALLET")) {

                    //Set card as selectedPaymentItem in shared wallet view model
                    sharedEditWalletViewModel.setSelectedPaymentItem(
                        CardPaymentItem(
                            item.data as Card
                        ))
                    sharedEditWalletViewModel.setPreselectPending(true)

                    if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                        wallet?.let {
                            updateWallet(it, sharedEditWalletViewModel.getSelectedPaymentItem())
                        }
                    } else {
                        registerRouterListener()
                    }
                } else if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")){

                    paymentSharedViewModel.setSelectedPaymentMethod(
                        CardPaymentItem(
                            item.data as Card
                        ))
                    paymentSharedViewModel.setSelectedCard(item.data as Card)

                    registerRouterListener()
                } else {
                    navigationHandler.openCardDetails(
                        router,
                        (item.data as Card).id
                    )
                }
            }
            // Wallets always open their details screen, whatever the flags.
            PaymentMethodAdapter.DisplayItem.ItemType.WALLET -> {
                navigationHandler.openWalletDetails(router, (item.data as Wallet).id )
            }
            // The PayPal row carries a Long as its data, which becomes the PayPalPaymentItem.
            PaymentMethodAdapter.DisplayItem.ItemType.PAYPAL -> {
                if (args.getBoolean("FROM_EDIT_WALLET")) {
                    //Set PayPal as selectedPaymentItem in shared wallet view model
                    sharedEditWalletViewModel.setSelectedPaymentItem(
                        PayPalPaymentItem(
                            item.data as Long
                        ))
                    sharedEditWalletViewModel.setPreselectPending(true)

                    if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                        wallet?.let {
                            updateWallet(it, sharedEditWalletViewModel.getSelectedPaymentItem())
                        }
                    } else {
                        registerRouterListener()
                    }
                } else {
                    navigationHandler.openPayPalDetails(router)
                }
            }
            // Google Pay is only selectable in edit-wallet mode, where it is stored as
            // EmptyPaymentItem; elsewhere the tap does nothing.
            PaymentMethodAdapter.DisplayItem.ItemType.GOOGLEPAY -> {
                if (args.getBoolean("FROM_EDIT_WALLET")) {
                    //Set google pay as selectedPaymentItem in shared wallet view model
                    sharedEditWalletViewModel.setSelectedPaymentItem(
                        EmptyPaymentItem("1")
                    )
                    sharedEditWalletViewModel.setPreselectPending(true)

                    if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                        wallet?.let {
                            updateWallet(it, sharedEditWalletViewModel.getSelectedPaymentItem())
                        }
                    } else {
                        registerRouterListener()
                    }
                }
            }
            else -> {
            }
        }
    }

    // region recyclerview helper functions
    private fun isAnyStatusFailed(cardStatus: Status?, walletStatus: Status?, userStatus: Status?): Boolean {
        // A failure counts only once the other two statuses are not LOADING, and null counts as
        // not loading. Example: cards ERROR, wallets SUCCESS, user null gives true; cards ERROR,
        // wallets LOADING gives false and waits.
        if (cardStatus == Status.ERROR && walletStatus != Status.LOADING && userStatus != Status.LOADING) {
            return true
        }

        if (walletStatus == Status.ERROR && cardStatus != Status.LOADING && userStatus != Status.LOADING) {
            return true
        }

        if (userStatus == Status.ERROR && walletStatus != Status.LOADING && cardStatus != Status.LOADING) {
            return true
        }

        return false
    }

    /**
     * Content after a failure is shown only if both cards and wallets are non-empty; a PayPal id
     * alone is not enough.
     */
    private fun showContentIfLoaded(cards: List<Card>?, wallets: List<Wallet>?, paypalId: Long?, gPay: Boolean): Boolean {
        if (!cards.isNullOrEmpty() && !wallets.isNullOrEmpty()) {
            bindData(cards, wallets, paypalId, gPay)
            return true
        }
        return false
    }

    /**
     * Shows the server error and also puts the status view in ERROR with the payments title and
     * cards image.
     */
    private fun showErrorState() {
        showServerError()
        view?.findViewById<StatusViews>(R.id.status_container)?.setState(StatusViews.State.ERROR)
        view?.findViewById<StatusViews>(R.id.status_container)?.showError(
            resources?.getString(R.string.payments),
            ContextCompat.getDrawable(activity!!, R.drawable.cards)
        )
    }

    private fun hasNoDataErrors(): Boolean {
        return viewModel.state.value?.availableCards?.status == Status.ERROR ||
                viewModel.state.value?.availableWallets?.status == Status.ERROR
    }

    /**
     * Wallets are not bound in edit-wallet mode, so choosing a wallet's funding source lists
     * cards, PayPal and Google Pay only.
     */
    private fun bindData(cards: List<Card>?, wallets: List<Wallet>?, paypalId: Long?, gPay: Boolean) {
        this.recyclerView.visibility = View.VISIBLE

        if(!args.getBoolean("FROM_EDIT_WALLET")) {
            adapter.wallets = wallets.orEmpty()
        }

        adapter.cards = cards.orEmpty()
        adapter.paypalId = paypalId
        adapter.showGooglePay = gPay
    }
    // endregion

    // region payments dialog

    private fun selectPaymentMethodDialog(labels: List<String>) {
        val builder = BottomMenuBuilder(activity!!)
        builder.setTitle(null)
        builder.setItems(labels)
        // The clicked index is resolved against the builder's own item list, which here is the
        // labels passed in.
        builder.setOnItemClickListener { _, idx -> navigateToPaymentMethod(builder.getItems()[idx]) }
        builder.build().show()
        builder.build()
    }

    private fun navigateToPaymentMethod(labelStr: String) {
        // Matches on the localized label text, so only the credit card and PayPal labels navigate;
        // any other string is ignored.
        when (labelStr) {
            getStringOrEmpty(R.string.credit_card) -> {
                navigationHandler.openAddCard(
                    router,
                    fromPaymentList = true,
                    returnToList = true
                )
            }
            getStringOrEmpty(R.string.paypal) -> {
                navigationHandler.openAddPayPal(router, fromPaymentList = true, returnToList = false)
            }
        }
    }

    private fun getAvailablePaymentLabels(): List<String> {
        // Unknown option names, including Google Pay, map to null and are dropped, e.g.
        // ["credit_card", "credit_card", "paypal", "googlepay"] gives two labels after distinct.
        val paymentOptions = args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.mapNotNull {
            when (it) {
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase(Locale.ROOT) -> getStringOrEmpty(R.string.credit_card)
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> getStringOrEmpty(R.string.paypal)
                else -> {
                    null
                }
            }
        }

        return paymentOptions?.distinct() ?: emptyList()
    }

    // endregion

    // region dismiss listener
    private fun onDismissRequested(showError: Boolean?) {
        // Only an explicit true refreshes, and the flag is then set back to false so the same
        // request is not handled twice; false or null do nothing.
        if (showError == true) {
            onRefresh()
            // reset flag
            cardListSharedViewModel.flag.value = false
        }
    }
    // endregion
}
