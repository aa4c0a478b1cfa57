/*
 * Runs an onboarding screen where the user picks a payment method and pays to create a wallet.
 * initPayments gets the activity-scoped SelectedPaymentSharedViewModel, which must be set before
 * onViewCreated, or the lateinit read in bindViews throws. bindViews turns the shared model's
 * selected method and card into the PaymentSelector item and wires the add-payment click. That
 * click goes to submitCardPayment, then viewModel.createWallet, and its Resource states flow into
 * handlePaymentResult. On success, handlePaymentResult marks onboarding complete for the user and
 * opens the main screen after the Visa branding callback.
 */
package app.payment.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.checkout.SelectedPaymentSharedViewModel
import app.error.ErrorMessages
import analytics.AnalyticsTracker
import app.navigation.LoginNavigator
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.payment.PaymentMethod
import app.payment2.BasePaymentController
import app.sessions.ui.addIfNotNull
import app.sessions.ui.clicks
import app.sessions.ui.showVisaBranding
import app.wallet.WalletPagerAdapter.WalletItem
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.fees.FeeView.FeeType.WALLET_BALANCE
import io.parking.core.ui.widgets.fees.FeeView.FeeType.WALLET_FUNDS
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale
import javax.inject.Inject

class PaymentDetailsFragment(args: Bundle) : BasePaymentController(args) {

    companion object {
        private const val WALLET_PAYMENT_OPTIONS = "WALLET_PAYMENT_OPTIONS"

        /**
         * Bundle.putStringArrayList needs an ArrayList, so the list is copied into one;
         * showPaymentOptions reads it back under the same key.
         */
        fun newInstance(walletPaymentOptions: List<String>): PaymentDetailsFragment {
            val args = Bundle()
            args.putStringArrayList(WALLET_PAYMENT_OPTIONS, ArrayList(walletPaymentOptions))
            return PaymentDetailsFragment(args)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var onBoardingNavigationEventHandler: LoginNavigator

    @Inject
    lateinit var userSettings: UserSettingsProvider

    override val screenName = "payment_details_onboarding"


    @Inject
    lateinit var viewModel: PaymentDetailsViewModel

    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_details, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.trackScreen(this)

        // Scoping the view model to the activity makes it the same instance other screens of that
        // activity use, which is how the chosen method, card, wallet info and charge options reach
        // this screen; a null activity throws instead.
        paymentSharedViewModel = activity?.let { activity ->
            ViewModelProvider(activity as FragmentActivity, viewModelFactory)[SelectedPaymentSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
    }


    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar), true)
        bindViews(view)
        updateFeeView(view)
    }

    private fun bindViews(view: View) {
        // Any selectedCard emission below replaces the item set here with one derived from the
        // card.
        paymentSharedViewModel.selectedMethod.observe(this) {
            updatePaymentItem(view, it)
        }

        // Captured by both the selectedCard observer and the click handler, so the click sees the
        // latest card choice; it stays null until selectedCard first emits.
        var paymentMethod: PaymentMethod? = null

        // The wallet's card type decides which payment item stands for the selected card
        paymentSharedViewModel.selectedCard.observe(this) { card ->
            val paymentType = paymentSharedViewModel.selectedMethod.value?.paymentData?.walletItem?.cardType
            // The card type is compared with lowercased enum names using Locale.ROOT, so the
            // device locale cannot change the match: "googlepay" gives an EmptyPaymentItem,
            // "paypal" gives a PayPalPaymentItem, and any other type, including null, wraps the
            // card in a CardPaymentItem.
            paymentMethod = when (paymentType) {
                PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) -> EmptyPaymentItem("")
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> PayPalPaymentItem(0L)

                else -> CardPaymentItem(card)
            }
            view.findViewById<PaymentSelector>(R.id.payment_selector).paymentItem = paymentMethod
        }

        // Read once at bind time, so both handlers below use this snapshot and not later changes
        // to walletInfo.
        val walletItem = paymentSharedViewModel.walletInfo
        view.findViewById<PaymentSelector>(R.id.payment_selector).setOnClickListener {
            showPaymentOptions(walletItem, it)
        }

        // The inner button may be null, and then no subscription is made; addIfNotNull skips the
        // null disposable.
        val addPayment: Button? = view.findViewById<LoadingButton>(R.id.add_payment).button
        val disposable = addPayment?.clicks()?.subscribe {
            // Continues only once the selectedCard observer has set a card method and wallet info
            // exists. Otherwise a localized error is queued, with an English fallback when
            // resources is null.
            val cardItem = paymentMethod as? CardPaymentItem
            if(cardItem != null && walletItem != null){
                submitCardPayment(view, walletItem, cardItem)
            } else{
                enqueueNotifications(
                    ErrorMessages.ShowErrorMessage.create(
                        resources?.getString(R.string.error_payment_type_required)  ?: "Please select a valid payment type to continue"
                    )
                )
            }

        }
        compositeDisposable.addIfNotNull(disposable)
    }

    private fun updatePaymentItem(view: View, paymentItem: PaymentMethod?) {
        view.findViewById<PaymentSelector>(R.id.payment_selector).paymentItem = paymentItem
    }

    private fun showPaymentOptions(walletInfo: WalletItem?, view: View) {
        onBoardingNavigationEventHandler.showPaymentOptions(router, this, walletInfo?.selectedMethod, args.getStringArrayList(
            WALLET_PAYMENT_OPTIONS
        ))
    }

    private fun updateFeeView(view: View) {
        val walletInfo = paymentSharedViewModel.walletInfo

        // With no wallet info the fee view shows an empty currency and zero amounts.
        val currency = walletInfo?.currency ?: ""
        val cost = walletInfo?.cost ?:0f
        // Both line items and the total use the same cost, e.g. a cost of 20 shows funds 20,
        // balance 20 and a total of 20.
        view.findViewById<FeeView>(R.id.fee_view).setFeesWithWalletTotal(
            currency,
            listOf(LineItem(WALLET_FUNDS.toString(), cost), LineItem(WALLET_BALANCE.toString(), cost)),
            cost
        )
    }

    private fun submitCardPayment(view:View, walletInfo: WalletItem, paymentItem: CardPaymentItem) {
        val offerId = walletInfo.offerId
        val cost = walletInfo.cost
        val chargeOption: ChargeOptions? = paymentSharedViewModel.chargeOptions
        // The charged amount prefers the shared charge option's value over the wallet cost, e.g.
        // cost 20 with a charge option of 25 calls createWallet with cost 20 and final cost 25.
        val value = chargeOption?.value ?: walletInfo.cost
        viewModel.createWallet(offerId, paymentItem, cost, value).observe(this) {resource ->
            handlePaymentResult(view,paymentItem,resource)

        }
    }


    private fun handlePaymentResult(view: View,paymentItem: CardPaymentItem,resource: Resource<Wallet>) {
        // LOADING turns the button's spinner on and ERROR turns it off and shows a server error.
        // SUCCESS turns it off only once the branding animation's callback runs, and any other
        // status is ignored.
        when (resource.status) {
            Status.SUCCESS -> {
                // Each emitted user id marks onboarding as complete for that user.
                viewModel.userIdLiveData.observe(this) {
                    onOnboardingCompleted(it)
                }

                showVisaBranding(view.findViewById<SensoryBrandingView>(R.id.sensoryBranding), activity, paymentItem.card) {
                    view.findViewById<LoadingButton>(R.id.add_payment).isLoading = false
                    onBoardingNavigationEventHandler.openMain(router)
                }
            }
            Status.ERROR -> {
                val addPayment = view.findViewById<LoadingButton>(R.id.add_payment)
                addPayment.isLoading = false
                showServerError()
            }
            Status.LOADING -> {
                val addPayment = view.findViewById<LoadingButton>(R.id.add_payment)
                addPayment.isLoading = true
            }
            else -> {
            }
        }
    }
    /**
     * A null user id is skipped, so no onboarding flag is written.
     */
    private fun onOnboardingCompleted(userId: Long?) {
        userId?.let { userSettings.setOnboardingFlowCompleted(it, true) }
    }
}
