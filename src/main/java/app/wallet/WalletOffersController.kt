/*
 * Drives a screen for buying wallet offers. After the view is created, it takes two view models
 * shared at activity scope and asks the subclass for offers and a quote. It then fills a ViewPager
 * carousel, an offer summary and a payment selector. Payment choices flow in both directions.
 * Shared selectedMethod and selectedCard updates are pushed into the selector and WalletViewModel,
 * while defaults come from the last used or accepted card, or from the user's PayPal id. Page
 * changes track the chosen offer. submitWalletPurchase packs the payment and the offer into one
 * purchase item on the shared model.
 */
package app.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import analytics.AnalyticsTracker
import app.checkout.ParkingSelectionViewModel
import app.checkout.SelectedPaymentSharedViewModel
import app.navigation.MainNavigationEventHandler
import app.messages.ShowErrorMessage
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.GooglePayPurchaseItem
import app.payment.PayPalPaymentItem
import app.payment.PaymentMethod
import app.payment2.BasePaymentController
import app.preferences.AppSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import app.wallet.WalletPagerAdapter.CarouselEvent
import app.wallet.WalletPagerAdapter.WalletItem
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import javax.inject.Inject

/**
 * Subclasses supply the pay click listener, the offer and quote loading, and the binding of the
 * offer list and summary.
 */
abstract class WalletOffersController : BasePaymentController {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var viewModel: WalletViewModel
    /**
     * Assigned only in bindCardOffers after a successful card load, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var walletItems: List<Card>
    /**
     * Both shared models are assigned in onViewCreated, and every observer and handler below
     * relies on that having happened.
     */
    protected lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    protected lateinit var purchaseWalletSharedViewModel: ParkingSelectionViewModel

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler
    @Inject
    lateinit var preferences: OperatorLoginPreferenceUtil
    /**
     * Created in setupOffersPager only when applicationContext is non-null, so every use goes
     * through a null-safe call.
     */
    protected var walletOffersAdapter: WalletPagerAdapter? = null
        private set
    /**
     * Index of the carousel page, written by WalletPageListener and read by onPaymentClicked. It
     * starts at 0 to match the first offer bound in loadOffers.
     */
    protected var selectedPosition = 0

    constructor() : super()
    constructor(bundle: Bundle) : super(bundle)



    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.trackScreen(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_new_wallet, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).title = activity?.getString(R.string.select_wallet)
        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar))
        // Scoping to the hosting FragmentActivity lets other screens in the same activity share
        // these instances. A null activity throws instead of leaving the lateinit unset.
        paymentSharedViewModel = (activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory)[SelectedPaymentSharedViewModel::class.java]
        }) ?: throw Exception("Invalid Activity")
        purchaseWalletSharedViewModel = (activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory)[ParkingSelectionViewModel::class.java]
        }) ?: throw Exception("Invalid Activity")

        // Observers are registered before loadOffers, so selections made on other screens reach
        // the selector.
        paymentSharedViewModel.selectedMethod.reObserve(this) { applyPaymentItem(view, it) }
        paymentSharedViewModel.selectedCard.reObserve(this) { selectCardPayment(view, it) }
        loadOffers(view)



        view.findViewById<LoadingButton>(ViewIds.payButton).button?.setOnClickListener(payClickListener)
    }

    /**
     * A null method clears the selector but leaves the WalletViewModel selection unchanged.
     */
    private fun applyPaymentItem(view: View, it: PaymentMethod?) {
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = it
        it?.let {
            viewModel.selectMethod(it)
        }
    }

    /**
     * Maps the cardType of the shared method's wallet item to a selector item. For example,
     * "paypal" gives PayPalPaymentItem(0), and only the credit-card case uses the observed card. A
     * null or unknown type returns without touching the selector.
     */
    private fun selectCardPayment(view: View, it: Card) {
        val method = paymentSharedViewModel.selectedMethod.value?.paymentData?.walletItem?.cardType
        val paymentItem = when (method) {
            PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase() -> {
                EmptyPaymentItem("")
            }
            PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase() -> {
                PayPalPaymentItem(0)
            }
            PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase() -> {
                CardPaymentItem(it)
            }
            else -> {
                return
            }
        }
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = paymentItem
        viewModel.selectMethod(paymentItem)

    }

    abstract val payClickListener: View.OnClickListener?

    abstract fun loadWalletOffers(callback: (List<WalletItem>?, Quote?) -> Unit)
    /**
     * A null or empty offer list shows an error and stops. Otherwise the first offer seeds the
     * summary and the shared wallet info, consistent with selectedPosition 0.
     */
    private fun loadOffers(view: View) {
        loadWalletOffers { items, quote ->
            if (items == null || items.isEmpty()) {
                showErrorMessage(R.string.wallet_offers_loading_failed)
                return@loadWalletOffers
            }
            setupOffersPager(view, items)
            items.firstOrNull()?.let {
                bindOfferSelection(
                    view,
                    it.currency,
                    it.balance,
                    it.cost
                )
                paymentSharedViewModel.updateWalletInfo(it)
            }
            bindOfferList(view, items)
            bindPaymentOptions(view, quote, items)
        }
    }
    abstract fun bindOfferList(view: View, items: List<WalletItem>)


    abstract fun bindOfferSelection(view: View, currency: String, balance: Float?, cost: Float)

    /**
     * Only PayPal, EmptyPaymentItem (treated as Google Pay) and card items continue; anything else
     * returns silently. The method string is "paypal", "googlepay" or the card's type. The amount
     * falls back to cost when balance is null, so balance null and cost 20 gives 20. The result is
     * always wrapped in GooglePayPurchaseItem, whatever the method.
     */
    open fun submitWalletPurchase(paymentItem: PaymentMethod, walletItem: WalletItem) {
        val isPayPal = paymentItem is PayPalPaymentItem
        val isGooglePay = paymentItem is EmptyPaymentItem
        val isCard = paymentItem as? CardPaymentItem
        if(!isPayPal && !isGooglePay && isCard == null) return
        val method = when{
            isPayPal -> "paypal"
            isGooglePay -> "googlepay"
            isCard != null -> {
                isCard?.card?.type ?: ""
            }
            else -> ""
        }
        val newWalletData = WalletPurchaseData(
            isCard?.card?.id,
            method,
            walletItem.offerId,
            walletItem.type,
            walletItem.currency,
            walletItem?.balance ?: walletItem.cost,
            walletItem.cost,
            walletItem.title,
            walletItem.color,
            null
        )
        paymentSharedViewModel.setSelectedPaymentMethod(GooglePayPurchaseItem(newWalletData))
    }
    /**
     * The pager is padded and clipToPadding is turned off so that neighbouring pages show at the
     * edges. The dots appear only for two or more offers. The adapter is not attached here; that
     * is left to bindOffersResource.
     */
    open fun setupOffersPager(view: View, items: List<WalletItem>) {
        val pager = view.findViewById<ViewPager>(ViewIds.viewPager)

        val padding = view.resources.getDimension(R.dimen.padding).toInt()
        val dotsLayout = view.findViewById<WormDotsIndicator>(ViewIds.dots)
        dotsLayout.visibility = if(items.size > 1){
            View.VISIBLE
        }else{
            View.GONE
        }
        pager.clipToPadding = false
        pager.setPadding(padding,0,padding,padding)
        pager.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()
        applicationContext?.let {
            walletOffersAdapter = WalletPagerAdapter(it)
            walletOffersAdapter?.setItems(items)

            walletOffersAdapter?.getEvents()?.subscribe { evt ->
                handleWalletEvent(view, evt)
            }

            // The listener keeps this original list, so copies later given to the adapter by
            // bindCardOffers do not change what it reads.
            pager.addOnPageChangeListener(WalletPageListener(items,view))
            // The adapter is attached only once the settings resource resolves, because card
            // hiding depends on it.
            viewModel.appSettings.getSettings(true).observe(this) { setting ->
                bindOffersResource(pager, dotsLayout, setting)
            }
        }
    }

    /**
     * Tapping a card with no payment selected queues an error, using the literal text when
     * resources are null. Otherwise the tapped offer becomes the shared wallet info. Other event
     * types are ignored.
     */
    private fun handleWalletEvent(view: View, it: CarouselEvent) {
        when (it.type) {
            CarouselEvent.CarouselEventType.CARD_TAP -> {
                val payment = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                if (payment.paymentItem == null) {
                    enqueueNotifications(
                        ShowErrorMessage.create(
                            resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"
                        )
                    )

                } else {
                    paymentSharedViewModel.updateWalletInfo(it.data)
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun bindOffersResource(
        pager: ViewPager,
        dotsLayout: WormDotsIndicator,
        setting:Resource<AppSettings>?
    ){
        // The adapter is attached on error as well as success, so the carousel still appears if
        // settings fail, with card hiding defaulting to false. A loading status leaves the pager
        // without an adapter, and each later resolved emission attaches it again.
        if (setting?.status == Status.SUCCESS|| setting?.status == Status.ERROR) {
            pager.adapter = walletOffersAdapter
            walletOffersAdapter?.setCardHidden(setting.data?.isCardHidden() ?: false)
            dotsLayout?.let { wormDots ->
                wormDots.setViewPager(pager)
            }
        }
    }


    /**
     * A null quote skips card defaults, PayPal binding and the selector click handler. Accepted
     * methods come from the first offer only. Index 0 exists because loadOffers rejects empty
     * lists.
     */
    open fun bindPaymentOptions(view: View, quote: Quote?, walletItems: List<WalletItem>){
        if(quote == null) return
        val selectedOfferPaymentOption = quote.getAcceptedOfferPaymentMethods(walletItems[0].offerId)?.paymentMethods ?: arrayListOf()
        viewModel.getCards(false).reObserve(this) { items ->
            bindCardOffers(selectedOfferPaymentOption, view, walletItems, items)
        }
        viewModel.user.reObserve(this) { bindPayPalUser(view, it) }
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener {
            onPaymentClicked(walletItems, quote, it)
        }
    }

    /**
     * Cards are cached on every successful load, but a default is chosen only while
     * WalletViewModel has no selected method, so a user's choice is never overridden.
     */
    private fun bindCardOffers(
        selectedOfferPaymentOption: List<String>,
        view: View,
        offers: List<WalletItem>,
        items: Resource<List<Card>>?
    ) {
        if (items?.status != Status.SUCCESS) {
            return
        }
        items.data?.let { walletItems = it }
        if (viewModel.selectedMethod.value != null) {
            return
        }
        // Prefer the last used card, otherwise the cards accepted by the offer
        val lastUsedCardID = viewModel.lastUsedCardId
        // When the last used card is in the list, the list narrows to that card. Otherwise it
        // keeps the cards whose type the offer accepts. For example, with last used "c2" absent
        // and accepted ["visa"], the first visa card is chosen. With no match, nothing is
        // selected.
        val cardsForOffers = items.data?.firstOrNull { lastUsedCardID != null && it.id == lastUsedCardID }
            ?.let {
                items.data?.filter { lastUsedCardID != null && it.id == lastUsedCardID }
            } ?: run {
            items.data?.filter { it.type in selectedOfferPaymentOption.map { it } }
        }

        cardsForOffers?.firstOrNull()?.let { card ->
            val item = CardPaymentItem(card)
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.let { paymentSelector ->
                paymentSelector.paymentItem = item
            }
            viewModel.selectMethod(item)
            if(activity != null) {
                // Every offer is copied with the chosen method so the carousel pages reflect it.
                // This is done only while attached to an activity.
                val updatedItems = offers.map { it.copy(selectedMethod = item) }
                walletOffersAdapter?.setItems(updatedItems)
            }
        }
    }

    /**
     * A PayPal default applies only after a successful user load, when the shared selected card
     * has type "paypal" and the user has a paypalId.
     */
    private fun bindPayPalUser(view: View, it: Resource<User>?) {
        if (it?.status != Status.SUCCESS) {
            return
        }
        if(paymentSharedViewModel.selectedCard.value?.type != "paypal"){
            return
        }
        it.data?.paypalId?.let { paypalId ->
            val item = PayPalPaymentItem(paypalId)
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.let { paymentSelector ->
                paymentSelector.paymentItem = item
            }
            viewModel.selectMethod(item)
        }
    }

    /**
     * The offer on the current page decides which payment methods the selection screen offers. The
     * current method is passed in as preselected, and this controller is passed as well.
     */
    private fun onPaymentClicked(
        walletItems: List<WalletItem>,
        quote: Quote,
        it: View?
    ) {
        val walletItem = walletItems[selectedPosition]
        val selectedOfferPaymentOption = quote.getAcceptedOfferPaymentMethods(walletItem.offerId)
        val paymentOptions = selectedOfferPaymentOption?.paymentMethods ?: arrayListOf()
        navigationHandler.openPaymentSelection(
            null, router, quote.zoneId, quote.id,
            paymentOptions, null, viewModel.selectedMethod.value, true, this
        )
    }


    inner class WalletPageListener(private val items: List<WalletItem>, private val view: View) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Called repeatedly during drags with the leftmost visible page, so selectedPosition
            // follows the scroll before a page settles.
            selectedPosition = position
        }

        /**
         * Keeps the summary and the shared wallet info in step with the settled page.
         */
        override fun onPageSelected(position: Int) {
            val selectedItem = items[position]
            bindOfferSelection(view, selectedItem.currency, selectedItem.balance, selectedItem.cost)
            paymentSharedViewModel.updateWalletInfo(selectedItem)
        }

        override fun onPageScrollStateChanged(state: Int) {
            // do nothing.
        }
    }

    companion object
}
