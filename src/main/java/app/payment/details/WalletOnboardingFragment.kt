/*
 * Runs the wallet onboarding screen on top of WalletOffersController: it loads offers from the
 * view model, turns them into pager items, preselects a card, binds the reload amount picker and,
 * on pay, opens the wallet options. The raw offers are cached in offers when the offers LiveData
 * reports success, and bindPaymentOptions, bindOfferList and the pay listener all read that cache,
 * so they find nothing until a successful load. The chosen card and charge option live on
 * paymentSharedViewModel, so a selection made here is what the payment-options and picker flows
 * show next time.
 */
package app.payment.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.navigation.LoginNavigator
import app.error.ErrorMessages
import app.payment.CardPaymentItem
import app.picker.reloadAmountPickerSheet
import app.resources.ViewIds
import app.currency.CurrencyFormatter
import app.wallet.WalletOffersController
import app.wallet.WalletPagerAdapter
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.wallet.Offer
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import javax.inject.Inject

class WalletOnboardingFragment : WalletOffersController() {

    /**
     * This stays null until the first successful offers emission, and each later success replaces
     * it.
     */
    private var offers: List<Offer>? = null

    companion object {
        private const val screenName = "select_wallet_onboarding"
    }

    @Inject
    lateinit var onBoardingNavigationEventHandler: LoginNavigator

    override val screenName: String
        get() = Companion.screenName

    /**
     * Pay needs a chosen payment item, a selected method on viewModel and walletInfo on the shared
     * view model, and it stops at the first one missing. Only the missing payment item produces a
     * message.
     */
    override val payClickListener: View.OnClickListener = View.OnClickListener {
        val paymentSelector = view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        val paymentItem = paymentSelector?.paymentItem ?: run {
            // When resources is null, the hard-coded English text is shown instead.
            enqueueNotifications(ErrorMessages.create(resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"))
            return@OnClickListener
        }

        val offer = viewModel.selectedMethod.value ?: return@OnClickListener
        val quote = paymentSharedViewModel.walletInfo ?: return@OnClickListener

        // The accepted cards always come from the first cached offer, whichever offer the pager
        // shows.
        val paymentMethods = offers?.firstOrNull()?.acceptedCards

        // A null list and an empty list both count as failed offer loading.
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            showErrorMessage(R.string.wallet_offers_loading_failed)
            return@OnClickListener
        }

        onBoardingNavigationEventHandler.showWalletOptions(router, paymentMethods)
    }

    /**
     * Observes with this fragment as lifecycle owner, so the callback runs again on every
     * emission. Loading only turns on the pay button spinner. An error turns it off and reports
     * null items. In every case the quote passed on is null.
     */
    override fun loadWalletOffers(callback: (List<WalletPagerAdapter.WalletItem>?, Quote?) -> Unit) {
        viewModel.offers.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    showWalletInfo()
                    view?.findViewById<LoadingButton>(ViewIds.button_pay)?.setLoading(false)
                    // The list is cached before the callback so that the bind methods the callback
                    // may trigger can find the offers by id.
                    offers = it.data
                    // Each offer becomes one pager item holding its id, the OFFER option key, its
                    // currency, its initial charge fee and its name.
                    val walletItems = it.data?.map { offer ->
                        WalletPagerAdapter.WalletItem(
                            offer.id, PaymentOption.PaymentOptionKeys.OFFER.name, offer.currency, null,
                            offer.initialCharge.fee, offer.name, null, null
                        )
                    }
                    callback(walletItems, null)
                }
                Status.ERROR -> {
                    view?.findViewById<LoadingButton>(ViewIds.button_pay)?.setLoading(false)
                    callback(null, null)
                }
                Status.LOADING -> {
                    view?.findViewById<LoadingButton>(ViewIds.button_pay)?.setLoading(true)
                }
            }
        }
    }

    override fun setupOffersPager(view: View, offers: List<WalletPagerAdapter.WalletItem>) {
        super.setupOffersPager(view, offers)

        // This runs after the base setup, and if walletOffersAdapter is null the safe call skips
        // it.
        walletOffersAdapter?.setChicagoLayout(true)
    }

    override fun bindPaymentOptions(view: View, quote: Quote?, offers: List<WalletPagerAdapter.WalletItem>) {
        // Expects a non-empty item list, because offers[0] throws on an empty one. If no cached
        // offer has the first item's id, offer is null and no card filtering by type happens.
        val offer = this.offers?.firstOrNull { it.id == offers[0].offerId }

        // An existing shared selection is shown directly, and the card fetch only runs when there
        // is none.
        paymentSharedViewModel.selectedMethod.value?.apply {
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = this
        } ?: run {
            viewModel.getCards(true).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // When lastUsedCardId is set, only the card with that id survives. For
                        // example, with id 42 and cards 17 and 42, only 42 is kept, and with no
                        // match the list ends up empty. When it is unset, every card is kept.
                        var options = it.data?.mapNotNull { card ->
                            val selectedCardId = viewModel.lastUsedCardId
                            if (selectedCardId != null) {
                                if (card.id == selectedCardId.toLong()) {
                                    return@mapNotNull card
                                }
                                return@mapNotNull null
                            }

                            return@mapNotNull card
                        }

                        offer?.let {
                            if (options != null) {
                                // only cards whose type the offer accepts are kept
                                options = options.filter { item -> it.paymentMethods.contains(item.type) }
                            }
                        }

                        // The first remaining card is preselected, and when none is left the
                        // selector stays as it was.
                        val card = options?.firstOrNull()
                        card ?: return@observe

                        val payment = CardPaymentItem(card)
                        view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.paymentItem = payment
                        // The card is stored through viewModel.selectMethod as well as shown in
                        // the selector.
                        viewModel.selectMethod(payment)
                    }
                    else -> {
                    }
                }

            }
        }

        // The payment options screen gets the current shared selection and the offer's payment
        // methods, which are null when no offer matched.
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener {
            onBoardingNavigationEventHandler.showPaymentOptions(router, this, paymentSharedViewModel.selectedMethod.value, offer?.paymentMethods)
        }
    }

    override fun bindOfferSelection(
        view: View,
        currency: String,
        selectedOffer: Float?,
        baseAmount: Float
    ) {

    }

    override fun bindOfferList(view: View, offerIds: List<WalletPagerAdapter.WalletItem>) {
        // Nothing is bound when no cached offer matches the first item's id.
        val offer = offers?.firstOrNull { it.id == offerIds[0].offerId } ?: return

        view.findViewById<View>(ViewIds.amountPicker).findViewById<TextView>(ViewIds.amountText).apply {
            // The stored option's value wins over the offer's initial charge value.
            setText(CurrencyFormatter.format((paymentSharedViewModel.chargeOptions?.value
                ?: offer.initialCharge.value), offer.currency, view.context))
        }

        // The picker takes two lambdas. The first handles a picked index: it shows that charge
        // option's value and stores the option on the shared view model, so the next opening
        // preselects it. The second fills the sheet.
        view.findViewById<View>(ViewIds.amountPicker).setOnClickListener {
            reloadAmountPickerSheet(it.context, { index ->
                val option = offer.chargeOptions[index]
                it.findViewById<TextView>(ViewIds.amountText).setText(
                    CurrencyFormatter.format(
                        option.value,
                        offer.currency,
                        it.context
                    )
                )
                paymentSharedViewModel.chargeOptions = option
            }, {
                val offerChargeOptions = offer.offerChargeOptions
                setItems(offerChargeOptions)
                // The stored option's value is preferred over the initial charge value here too.
                // If no offerChargeOptions amount equals it, indexOfFirst gives -1, and that value
                // is passed to setSelectedIndex unchanged.
                val index = offerChargeOptions.indexOfFirst { item ->
                    item.amount == (paymentSharedViewModel.chargeOptions?.value
                        ?: offer.initialCharge.value)
                }
                setSelectedIndex(index)
            }).show()
        }

    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // The view is inflated with attachToRoot set to false and returned, leaving the container
        // to the caller.
        return inflater.inflate(R.layout.view_new_wallet_onboarding, container, false)
    }

    /**
     * Called on a successful offers load. It fills the info text with the app name through
     * R.string.wallet_info, then makes both the text and the payment selector visible.
     */
    private fun showWalletInfo() {
        view?.apply {
            findViewById<TextView>(ViewIds.walletInfoText)?.let {
                it.text = resources?.getString(
                    R.string.wallet_info,
                    getStringOrEmpty(R.string.app_name)
                )
            }

            findViewById<TextView>(ViewIds.walletInfoText)?.visibility = View.VISIBLE
            findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility = View.VISIBLE
        }

    }
}
