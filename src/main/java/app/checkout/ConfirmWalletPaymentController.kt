/*
 * Confirms a parking payment funded by a wallet offer, as a subclass of ConfirmPaymentController
 * that supplies its layout, quote rendering, wallet carousel and pay button handling. newInstance
 * packs the zone, quote and session arguments into the Bundle the controller is built from.
 * refreshWalletView hides the payment selector and shows a one-item wallet carousel, and
 * onPayClick reads those visibilities to choose its path. Tapping pay ends in choosing a payment
 * type, opening a method or funding-source screen, showing a reload-fee dialog, starting a Google
 * Pay request or confirming directly. The wallet, the selected method and the quote come from the
 * shared and local view models, which the reload flow also updates.
 */
package app.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import account.AccountStore
import app.payment.EmptyPaymentItem
import app.payment.GooglePayPurchaseItem
import app.payment.PaymentMethod
import app.payment.WalletPaymentItem
import app.payment.confirm.QuoteDetailsBinder
import app.payment.confirm.WalletReloadDialog
import app.resources.ViewIds
import app.bottommenu.BottomMenuBuilder
import app.picker.reloadAmountPickerSheet
import app.currency.CurrencyFormatter
import app.wallet.WalletPagerAdapter
import app.wallet.WalletPagerAdapter.CarouselEvent
import app.wallet.WalletPagerAdapter.WalletItem
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale

class ConfirmWalletPaymentController(args: Bundle) : ConfirmPaymentController(args) {

    /**
     * The listener ignores the tapped view; onButtonClick works on the controller's own root view
     * instead.
     */
    private val walletClickListener = View.OnClickListener { onButtonClick(it) }

    companion object {

        fun newInstance(
            zoneName: String,
            zoneNumber: String,
            spaceOrLPN: String,
            quoteId: Long,
            sessionId: Long?,
            isQuickPark: Boolean,
            zoneSmsEnabled: Boolean?,
            fromActiveSessions: Boolean,
            addedCardId: Long?,
            showMultipleWalletOffers: Boolean,
            locationType: String,
            isCommercialZoneSelected: Boolean,
        ): ConfirmWalletPaymentController {
            // zoneSmsEnabled, sessionId and addedCardId are written only when non-null, so a
            // missing key is how a null value reaches the controller.
            val bundle = Bundle().apply {
                putLong("quote_id", quoteId)
                putString("zoneName", zoneName)
                putString("spaceOrLPN", spaceOrLPN)
                putString("zoneNumber", zoneNumber)
                putBoolean("isQuickPark", isQuickPark)
                putBoolean("KEY_FROM_ACTIVE_SESSIONS", fromActiveSessions)
                putBoolean("showMultipleWalletOffers", showMultipleWalletOffers)
                putString("locationType", locationType)
                zoneSmsEnabled?.let { putBoolean("zoneSmsEnabled", it) }
                sessionId?.let { putLong("sessionId", it) }
                addedCardId?.let { putLong("addedCardId", it) }
                putBoolean("isCommercialZoneSelected", isCommercialZoneSelected)
            }
            return ConfirmWalletPaymentController(bundle)
        }
    }

    /**
     * Supplies the wallet listener as the pay button listener for the base controller.
     */
    override val paymentClickListener: View.OnClickListener
        get() = walletClickListener

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_confirm_wallet_payment, container, false)
    }

    override fun updateQuoteView(quote: Quote, view: View) {
        val paymentOptions = quote.paymentOptions
        // Only the first payment option is read; its items drive the fee breakdown and its total
        // the total fee text.
        val paymentOption = paymentOptions?.firstOrNull()
        val items = paymentOption?.items
        val total = paymentOption?.total

        // With no items the fee views are left as they were; a null total sets the total text to
        // null, and activity!! throws if the controller has no activity.
        if (items != null) {
            view.findViewById<LinearLayout>(ViewIds.totalFeeContainer).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.totalFee).text = total?.let {
                CurrencyFormatter.formatPrice(
                    it,
                    quote.currency,
                    activity!!
                )
            }
            // The safe call skips the fee breakdown when the layout has no fees view.
            view.findViewById<FeeView>(ViewIds.fees)?.setFeesWithTotal(
                quote.currency,
                items,
                null
            )
        }

        // Quote details and the new-wallet button are bound whether or not fee items exist.
        QuoteDetailsBinder.bindQuoteDetails(this, quote, view)
        QuoteDetailsBinder.bindNewWalletButton(this, quote, view)
    }

    override fun refreshWalletView(view: View) {
        // Without a loaded wallet nothing changes, so the selector and carousel keep their current
        // visibility.
        val wallet = paymentSharedViewModel.wallet ?: return

        // The carousel gets a single item built from the wallet's offer id, currency, name and
        // balance, plus its payment selector item.
        val walletItems = listOf(
            WalletItem(
                wallet.offer.id,
                "",
                wallet.offer.currency,
                wallet.balance,
                0f,
                wallet.offer.name,
                null,
                wallet.getPaymentSelectorItem(),
                true
            )
        )

        // Hiding the selector and showing the carousel container makes onPayClick skip its
        // payment-type branch and take the confirm branch.
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility = View.GONE
        view.findViewById<ViewPager>(ViewIds.carousel).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(ViewIds.carouselContainer).visibility = View.VISIBLE
        view.findViewById<TextView>(ViewIds.feesDeductionText).visibility = View.VISIBLE
        view.findViewById<ConstraintLayout>(ViewIds.contentLayout)?.visibility = View.VISIBLE


        // Only the vertical offset matters; updateShadowVisibility ignores the other values.
        view.findViewById<NestedScrollView>(ViewIds.scrollView).setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            updateShadowVisibility(view, v, scrollX, scrollY, oldScrollX, oldScrollY)
        }

        val carousel = view.findViewById<ViewPager>(ViewIds.carousel)
        // With clipToPadding off, the page can draw into the side and bottom padding instead of
        // being cut at it.
        val padding = view.resources.getDimension(R.dimen.padding).toInt()
        carousel.clipToPadding = false
        carousel.setPadding(padding, 0, padding, padding)

        carousel.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()

        // A new WalletPagerAdapter is stored in pendingCallback on each refresh, and its events
        // are routed to onCarouselAction; nothing is set up when applicationContext is null.
        applicationContext?.let {
            pendingCallback = WalletPagerAdapter(it)
            carousel.adapter = pendingCallback
            pendingCallback?.setItems(walletItems)
            pendingCallback?.getEvents()?.subscribe { onCarouselAction(it) }
        }
    }



    private fun onButtonClick(view: View) {
        this.view?.let { onPayClick(it) }
    }

    /**
     * Only MANAGE_WALLET events open a menu; every other event type is ignored.
     */
    private fun onCarouselAction(it: CarouselEvent) {
        when (it.type) {
            CarouselEvent.CarouselEventType.MANAGE_WALLET -> showManageWalletMenu()
            else -> {}
        }
    }
    private fun updateShadowVisibility(
        view: View,
        scrollView: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Example: at scrollY 0 the shadow is hidden while its space is kept; at any other offset,
        // such as 12, it is shown.
        val shadow = view.findViewById<View>(ViewIds.shadow)
        shadow.visibility =
            if (scrollY == 0) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
    }

    private fun showManageWalletMenu() {
        activity?.let {
            BottomMenuBuilder(it).apply {
                // The click handler matches the chosen entry by its text, so the two labels must
                // differ for each action to be reachable.
                val items = listOf(getStringOrEmpty(R.string.update_funding_source),getStringOrEmpty(R.string.adjust_reload_amount))
                setIcon(R.drawable.money)
                setTitle(resources?.getString(R.string.manage_wallet))
                setHeaderLayout(R.layout.view_setup_wallet_alert)
                setItemLayout(R.layout.view_menu_item_centered)
                setItems(items)
                // which is the index of the tapped entry in the list passed to setItems.
                setOnItemClickListener { dialog, which ->
                    val action = getItems()[which]
                    if (action == getStringOrEmpty(R.string.update_funding_source)) {
                        // Navigation happens only when a quote is loaded and a wallet exists;
                        // firstQuoteLoaded is set before the wallet check.
                        viewModel.quote.value?.let { quote ->
                            firstQuoteLoaded = true
                            val wallet = paymentSharedViewModel.wallet ?: return@setOnItemClickListener
                            mainNavigationListener.showWalletFundingSources(
                                router,
                                this@ConfirmWalletPaymentController,
                                true,
                                quote.isWalletOnly(),
                                wallet.getPaymentSelectorItem(),
                                wallet.getAllAcceptedOfferPaymentTypes(),
                            )
                        }
                    } else if (action == getStringOrEmpty(R.string.adjust_reload_amount)) {
                        activity?.let { ctx ->
                            val wallet = paymentSharedViewModel.wallet ?: return@setOnItemClickListener
                            // The first lambda gets the chosen index and reloads with
                            // wallet.offer.chargeOptions at that index; the second fills the
                            // picker from offerChargeOptions and preselects the option whose
                            // amount equals rechargeAmount, or -1 when none matches.
                            val amountPickerFactory = reloadAmountPickerSheet(
                                ctx,
                                { index ->
                                    observeWalletReload(wallet,  wallet.offer.chargeOptions[index])
                                },
                                {
                                    val chargeOptions = wallet.offer.offerChargeOptions
                                    setChargeOptions(chargeOptions)
                                    setSelectedPosition(chargeOptions.indexOfFirst {
                                        it.getAmount() == wallet.rechargeAmount })
                                }
                            )
                            amountPickerFactory.show()
                        }
                    }

                }
                // The dialog is shown; the second getDialog result is not used.
                getDialog().show()
                getDialog()
            }
        }
    }


    private fun observeWalletReload(
        wallet: Wallet,
        chargeOptions: ChargeOptions?
    ) {

        // The wallet is updated only when it has a payment selector item; otherwise the call does
        // nothing.
        val paymentPointer = wallet.getPaymentSelectorItem()
        if (paymentPointer != null) {
            // autoRecharge is kept, and the recharge amount falls back to the current
            // rechargeAmount when no charge option is given.
            val resource = viewModel.updateWallet(
                wallet.id,
                paymentPointer,
                wallet.autoRecharge,
            chargeOptions?.value ?: wallet.rechargeAmount)
            // reObserve ties the result to this controller's lifecycle and sends each state to
            // handleReloadResource.
            resource.reObserve(this) { resource ->
                handleReloadResource(resource) }
        }

    }
    private fun handleReloadResource(resource: Resource<*>){
        // LOADING puts the pay button in its loading state; SUCCESS and ERROR clear it, with
        // SUCCESS storing a returned wallet as the selected method and shared wallet, and ERROR
        // showing the server error.
        when (resource.status) {
            Status.SUCCESS -> {
                view?.findViewById<LoadingButton>(ViewIds.payButton)?.isLoading = false
                val wallet = resource.data as Wallet?
                if (wallet != null) {
                    paymentSharedViewModel.setSelectedPaymentMethod(WalletPaymentItem(wallet))
                    paymentSharedViewModel.updateWallet(wallet)  }
            }
            Status.LOADING -> { view?.findViewById<LoadingButton>(ViewIds.payButton)?.isLoading = true

            }
            Status.ERROR -> {   view?.findViewById<LoadingButton>(ViewIds.payButton)?.isLoading = false
                showServerError()
            }
            else -> {}
        }
    }


    // Handles a tap on the pay button
    fun onPayClick(view: View) {
        // Taken when no payment source is on screen: the selector and carousel container are both
        // hidden and the quote is missing or not fully validated.
        if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility == View.GONE &&
                (viewModel.quote.value == null ||
                        !viewModel.quote.value!!.isFullyValidated())&&
                view.findViewById<LinearLayout>(ViewIds.carouselContainer).visibility == View.GONE ) {

            val walletOnly = viewModel.quote.value?.isWalletOnly() ?: false
            val acceptedPaymentTypes = getAcceptedPaymentTypes(walletOnly)
            // A wallet-only quote with a saved card or linked PayPal goes to the quote's payment
            // method list, and only when a quote id exists.
            if (walletOnly && (cards.isNotEmpty() || hasPaypalLinked)) {
                viewModel.quoteId?.let { quoteId ->
                    mainNavigationListener.showQuotePaymentMethods(
                        router,
                        quoteId.toLong(),
                        this@ConfirmWalletPaymentController,
                        true
                    )
                }
            } else {
                // With one accepted type it is chosen without a menu; an empty list makes first()
                // throw NoSuchElementException.
                if (acceptedPaymentTypes.size < 2) {
                    onPaymentTypeSelected(acceptedPaymentTypes.first() as String, walletOnly)
                } else {
                    activity?.let {
                        // Two or more types are shown in a bottom menu, and the tapped entry is
                        // passed on with the walletOnly flag.
                        BottomMenuBuilder(it).apply {
                            setHeaderLayout(null)
                            setItems(acceptedPaymentTypes)
                            setOnItemClickListener { dialog, item -> onPaymentTypeSelected(getItems()[item] as String, walletOnly) }
                            getDialog().show()
                            getDialog()
                        }
                    }
                }
            }

        } else {
            val paymentPointer = paymentSharedViewModel.selectedMethod.value
            val accountStore = AccountStore(sharedPreferences)
            // Whether the empty placeholder method is selected is saved in AccountStore before any
            // payment path runs.
            accountStore.setEmptyPaymentSelected((paymentPointer is EmptyPaymentItem))
            // With no selected method the count is 0, which leads to the no-reload path below.
            val reloadCounter = paymentPointer?.let { viewModel.walletRechargeCount(it, isExtendingSession) } ?: 0
            if (reloadCounter > 0) {
                // The cast relies on a positive reload count coming only with a WalletPaymentItem.
                val wpi = paymentPointer as WalletPaymentItem
                val chargeOption = wpi.wallet.offer.chargeOptions.firstOrNull()
                if (chargeOption != null) {
                    // Example: 3 reloads with a charge option fee of 1.5 gives a fee of 4.5,
                    // formatted in the offer's currency for the dialog.
                    val fee = reloadCounter * chargeOption.fee
                    val amount =
                        CurrencyFormatter.formatAmount(fee, wpi.wallet.offer.currency, activity!!)

                    // Google Pay wallets are found by comparing thirdParty with the lowercase
                    // GOOGLEPAY name; this dialog is shown in addition to the one below, which is
                    // not in an else branch.
                    if (wpi.wallet.thirdParty != null && wpi.wallet.thirdParty
                            .equals(PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT))
                    ) {
                        // On confirm, Google Pay is asked for the fee in the offer currency, with
                        // the uppercased country code or an empty one, and the offer's accepted
                        // cards held in the local named amount.
                        WalletReloadDialog.showWalletReloadDialog(this, amount,
                            confirm={
                                val wallet =wpi.wallet
                                val amount = wallet.offer.acceptedCards
                                val currency = wallet.offer.currency
                                val tempCardData=WalletPurchaseData(null,"",0L,"",currency,fee,0F,"",null,null)
                                requestPayment(tempCardData.balance, tempCardData.currency,(operatorPreferences.getCountryCode() ?: "").uppercase(Locale.ROOT), amount)
                        })
                    }
                    // On confirm, a wallet-only quote whose wallet has no card, PayPal id or
                    // third-party source sends the user to add a funding source; every other case
                    // confirms the payment.
                    WalletReloadDialog.showWalletReloadDialog(this, amount,
                        confirm={
                            val wallet = paymentSharedViewModel.wallet
                            val quote = viewModel.quote.value
                            if(quote!=null && quote.isWalletOnly() && wallet!=null && wallet.card==null && wallet.paypal_id ==null
                                && wallet.thirdParty==null){
                                val currentQuote = viewModel.quote.value
                                if (currentQuote != null) {
                                    // fundingSourceRequested and firstQuoteLoaded are set before
                                    // leaving for the funding-source screen.
                                    paymentSharedViewModel.fundingSourceRequested = true
                                    firstQuoteLoaded = true
                                    mainNavigationListener.showWalletFundingSources(router,
                                           this@ConfirmWalletPaymentController,
                                        true,
                                        currentQuote.isWalletOnly() ,
                                        wallet.getPaymentSelectorItem(),
                                        wallet.getAllAcceptedOfferPaymentTypes(),

                                    )
                                }
                            }else {
                                confirmPayment(view)
                            }
                        })
                }


            } else {
                // Without reloads, any method except a Google Pay purchase item and the empty
                // placeholder is confirmed directly.
                val googlePayPurchaseItem =
                    paymentPointer as? GooglePayPurchaseItem
                val value =
                    googlePayPurchaseItem?.purchaseData?.cardType
                // A non-Google-Pay purchase item has a null cardType, which is not equal to
                // googlepay, so it is confirmed here too.
                if (value != "googlepay" && paymentPointer !is EmptyPaymentItem){
                    confirmPayment(view)
                } else {

                  val amount =  viewModel.quote.value?.getOfferAcceptedCards()
                    var balance  =  googlePayPurchaseItem?.purchaseData?.balance
                    var currency = googlePayPurchaseItem?.purchaseData?.currency
                    // For the empty placeholder, the amount and currency come from the quote's
                    // first payment option total and currency instead of purchase data.
                    if (paymentPointer is EmptyPaymentItem){
                        val quote = viewModel.quote.value
                        balance = quote?.paymentOptions?.firstOrNull()?.total
                        currency = quote?.currency
                    }

                    // balance!! and currency!! throw if neither the purchase data nor the quote
                    // supplied them; a missing accepted-card list becomes an empty one.
                    requestPayment(
                        balance!!,
                        currency!!, (operatorPreferences.getCountryCode() ?: "").uppercase(Locale.ROOT),
                        amount?:emptyList(),
                        )
                }
            }
        }
    }
}
