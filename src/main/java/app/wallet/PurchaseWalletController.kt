/*
 * Drives a wallet-funding screen. It loads the quote named by the QUOTE_ID argument, turns that
 * quote's offer options into wallet items for the base class, and funds the chosen offer when pay
 * is pressed. A pay click goes through onPayClicked and then handlePaymentMethod. Card and PayPal
 * methods are funded at once, an empty payment item starts a Google Pay request, and other cases
 * go to the card list or show an error. Every fundWallet result is observed by walletObserver,
 * whose success branch shows the new balance and opens the receipt two seconds later. The payment
 * method is read from viewModel and the offer from paymentSharedViewModel, so both must be set
 * before paying.
 */
package app.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import app.checkout.ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED
import app.error.ErrorMessages
import app.payment.PaymentMethod
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.PayPalPaymentItem
import app.preferences.OperatorLoginPreferenceUtil
import app.resources.ViewIds
import app.wallet.WalletPagerAdapter.WalletItem
import app.currency.CurrencyFormatter
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class PurchaseWalletController(args: Bundle) : WalletOffersController(args) {
	/**
	 * Set by onQuoteLoaded and read by the Google Pay and card-list branches of
	 * handlePaymentMethod; it stays null until a non-null quote arrives.
	 */
	private var quote: Quote? = null

	private val clickListener = View.OnClickListener { onPayClicked(it) }

	/**
	 * One observer shared by every fundWallet call, so the card, PayPal and Google Pay paths all
	 * end in onWalletResourceChanged.
	 */
	private val walletObserver =
		Observer { resource: Resource<Wallet> -> onWalletResourceChanged(resource) }

	override val screenName: String = TAG

	override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
		return inflater.inflate(R.layout.view_new_wallet_only, parent, false)
	}

	override fun loadWalletOffers(callback: (List<WalletItem>?, Quote?) -> Unit) {
		// A missing QUOTE_ID argument reads as 0 from the Bundle, so 0 is the id requested. Each
		// emission of the quote LiveData rebuilds the list and calls the callback again.
		viewModel.getQuote(args.getLong("QUOTE_ID")).observe(
			this
		) { quote: Quote? ->
			onQuoteLoaded(
				callback,
				quote
			)
		}
	}

	@Suppress("DEPRECATION")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			// Result of the Google Pay payment data request
			111 -> {
				// Only OK and the Google Pay error code are handled; any other result code,
				// including cancellation, leaves the screen as it was.
				when (resultCode) {
					Activity.RESULT_OK -> if (data != null) {
						try {
							// The token is read from paymentMethodData.tokenizationData.token in
							// the payment data JSON, and a missing key throws JSONException, which
							// shows the payment-failed message. A null PaymentData or null JSON
							// skips the block with no message.
							PaymentData.getFromIntent(data)?.toJson()?.let { paymentDataJson ->
								val token = JSONObject(paymentDataJson)
									.getJSONObject("paymentMethodData")
									.getJSONObject("tokenizationData").getString("token")
								// Funding waits for the returned job to complete, and the
								// completion cause is not inspected. The method here comes from
								// paymentSharedViewModel rather than viewModel. Nothing happens if
								// the view, that method or walletInfo is null at that moment.
								paymentSharedViewModel.updatePaymentWithGPayToken(token)
									.invokeOnCompletion { _ ->
										view?.let { view ->
											paymentSharedViewModel.selectedMethod.value?.let { selectedMethod ->
												paymentSharedViewModel.walletInfo?.let {
													onConfirmClick(
														view
													)
													// Amount and total are both the offer cost; for
													// example, an offer costing 20 is funded with amount
													// 20 and total 20.
													viewModel.fundWallet(
														it.offerId,
														selectedMethod,
														it.cost,
														it.cost
													)
														.observe(this, walletObserver)
												}
											}
										}
									}
							}
						} catch (jsonException: JSONException) {
							showErrorMessage(
								PAYMENT_FAILED.errorString
							)
						}

					}

					AutoResolveHelper.RESULT_ERROR -> showErrorMessage(PAYMENT_FAILED.errorString)
				}
			}
		}
	}

	/**
	 * Puts the screen into its submitting state: the button is set to loading and then hidden,
	 * along with the selector, app bar and fund form. Each fundWallet call in this class is
	 * preceded by this.
	 */
	private fun onConfirmClick(view: View) {
		view.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(true)
		view.findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility = GONE
		view.findViewById<LoadingButton>(ViewIds.confirmButton).visibility = INVISIBLE
		view.findViewById<View>(ViewIds.appBar).visibility = INVISIBLE
		view.findViewById<LinearLayout>(ViewIds.fundWalletContainer).visibility = GONE
	}

	override fun bindOfferSelection(
		view: View,
		currency: String,
		commercialBalance: Float?,
		transactionCost: Float
	) {
		view.findViewById<LinearLayout>(ViewIds.fundWalletContainer).visibility = VISIBLE

		// activity!! throws if the controller is not attached. commercialBalance is not used here;
		// the cost formatted by CurrencyFormatter fills both the amount label and the wallet_text
		// body.
		val fundAmountText: String = CurrencyFormatter.format(transactionCost, currency, activity!!)
		val bodyTxt: String? = resources?.getString(R.string.wallet_text, fundAmountText)

		view.findViewById<TextView>(ViewIds.walletFunded).text = fundAmountText
		view.findViewById<TextView>(ViewIds.walletText).text = bodyTxt
		view.findViewById<TextView>(ViewIds.fundWalletTitle).text = resources?.getString(R.string.wallet_fund)
		view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.text =
			resources?.getString(R.string.wallet_fund_confirm)
	}

	override fun onViewCreated(view: View) {
		super.onViewCreated(view)

		// The collapsing toolbar gets a blank title, and the selector's heading is switched to the
		// funding-source label.
		view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).title = ""
		view.findViewById<PaymentSelector>(ViewIds.paymentSelector).apply {
			(findCachedView(ViewIds.paymentSelectorTitle) as TextView).setText(R.string.funding_source)
		}
	}

	private fun onQuoteLoaded(callback: (List<WalletItem>?, Quote?) -> Unit, quote: Quote?) {
		// A null quote is passed on as (null, null) and leaves the quote field unchanged.
		if (quote == null) {
			callback.invoke(null, quote)
			return
		}
		this.quote = quote
		val offerOptions = quote.getOfferOptions()
		val walletList =
			mutableListOf<WalletItem>()
		for (offerOption in offerOptions) {
			// Options without an offer are skipped; for example, three options where one has a
			// null offer give two wallet items. Each item captures viewModel.selectedMethod as it
			// stood when the quote arrived.
			offerOption.offer?.let {
				WalletItem(
					/*offerId =*/ it.id,
					/*type =*/ PaymentOption.PaymentOptionKeys.OFFER.name,
					/*currency =*/ quote.currency,
					/*balance =*/ offerOption.offerBalance,
					/*cost =*/ offerOption.offerCost,
					/*title =*/ it.name,
					null,
                    viewModel.selectedMethod.value
				)
			}?.let { it1 ->
				walletList.add(
					it1
				)
			}
		}
		callback.invoke(walletList, quote)
	}

	private fun onPayClicked(view: View) {
		val currentView = this.view
		val selectedPayment: PaymentMethod? = viewModel.selectedMethod.value
		val walletItem: WalletItem? = paymentSharedViewModel.walletInfo

		// The click is ignored without a message until the view exists, viewModel has a method and
		// the shared wallet item is set.
		if (currentView == null || selectedPayment == null || walletItem == null) {
			return
		}

		val walletItemView = currentView.findViewById<PaymentSelector>(ViewIds.paymentSelector)

		// The selector's own item is checked separately, and the fallback text is used only when
		// resources is null.
		if (walletItemView?.paymentItem == null) {
			enqueueNotifications(
				ErrorMessages.create(
					resources?.getString(R.string.error_payment_type_required)
						?: "Please select a valid payment type to continue"
				)
			)
			return
		}

		handlePaymentMethod(currentView, selectedPayment, walletItem)
	}

	private fun handlePaymentMethod(
		view: View,
		selectedPayment: PaymentMethod,
		walletItem: WalletItem
	) {
		when (selectedPayment) {
			is EmptyPaymentItem -> {
				// An empty payment item starts a Google Pay request instead of funding. The first
				// offer option supplies the charge, falling back to 20 when it has no initial
				// charge, so the quote needs at least one offer option or first() throws. Nothing
				// happens while quote is null.
				quote?.let {
					val options: List<String> = it.getOfferAcceptedCards()
					val offerOption: PaymentOption = it.getOfferOptions().first()
					requestPayment(
						offerOption.offer?.initialCharge?.value ?: 20f,
						it.currency,
						preferences.pciRegion.uppercase(Locale.ROOT),
						options
					)
				}
				return
			}

			is CardPaymentItem -> {
				onConfirmClick(view)
				viewModel.fundWallet(
					walletItem.offerId,
					selectedPayment,
					walletItem.cost,
					walletItem.cost
				)
					.observe(this, walletObserver)
			}

			is PayPalPaymentItem -> if (selectedPayment.id != 0L) {
				// A PayPal method with a non-zero id is funded the same way as a card.
				onConfirmClick(view)
				viewModel.fundWallet(
					walletItem.offerId,
					selectedPayment,
					walletItem.cost,
					walletItem.cost
				)
					.observe(this, walletObserver)
			} else {
				// A PayPal item with id 0 is not funded; the card list opens for this quote,
				// flagged as coming from checkout and prepopulated.
				navigationHandler.navigateToCardList(
					router,
					quote?.id,
					fromCheckout = true,
					prePopulate = true
				)
			}

			else -> {
				// Any other method type shows the server error and registers the router listener
				// without funding.
				showServerError()
				registerRouterListener()
			}
		}
	}

	private fun onWalletResourceChanged(walletResource: Resource<Wallet>) {
		when (walletResource.status) {
			// If the view or data is missing on success, nothing changes, so the progress bar
			// stays as it was.
			Status.SUCCESS -> {
				view?.let { view ->
					walletResource.data?.let {
						view.findViewById<ProgressBar>(ViewIds.loading).visibility = GONE
						showWalletFunded(view, it)
					}
				}
			}

			Status.ERROR -> {
				view?.findViewById<ProgressBar?>(ViewIds.loading)?.visibility = GONE
				// The error is raised through the shared view model's flag, and the form hidden by
				// onConfirmClick stays hidden.
				purchaseWalletSharedViewModel.showError.value = true
				registerRouterListener()
			}

			Status.LOADING -> {
				view?.findViewById<ProgressBar?>(ViewIds.loading)?.visibility = VISIBLE
			}

			else -> {}
		}
	}

	private fun showWalletFunded(view: View, wallet: Wallet) {
		view.findViewById<ImageView>(ViewIds.successImage).visibility = VISIBLE
		view.findViewById<TextView>(ViewIds.walletFunded).visibility = VISIBLE

		val value: Float = wallet.balance
		val currency: String = wallet.offer.currency
		val fundingAmount: String = CurrencyFormatter.format(value, currency, activity!!)

		view.findViewById<TextView>(ViewIds.walletBalance).text = fundingAmount
		view.findViewById<TextView>(ViewIds.walletFunded).text = resources?.getString(
			R.string.wallet_funded,
			fundingAmount
		)

		// When the screen was opened from the checkout card list, the shared payment flow is
		// marked in progress before leaving.
		if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
			paymentSharedViewModel.inProgress = true
		}

		// The receipt opens 2000 ms after the balance is shown, on the main thread; the posted
		// runnable is not cancelled if the view goes away.
		val handler = Handler(Looper.getMainLooper())
		handler.postDelayed({ navigateToSuccess() }, 2000)
	}

	private fun navigateToSuccess() {
		// A missing zone name or number becomes an empty string. A missing space falls back to the
		// vehicle plate and then to an empty string, and showReceipt defaults to true.
		// getActivity()!! throws if the controller is detached by then.
		navigationHandler.navigateToReceipt(
			wrapper = router,
			quoteId = args.getLong("QUOTE_ID"),
			zoneName = purchaseWalletSharedViewModel.zone?.name ?: "",
			zoneNumber = purchaseWalletSharedViewModel.zone?.number ?: "",
			spaceNumber = purchaseWalletSharedViewModel.space?.number
				?: (purchaseWalletSharedViewModel.vehicle?.licensePlateNumber ?: ""),
			showReceipt = purchaseWalletSharedViewModel.shouldShowReceipt ?: true,
			location = OperatorLoginPreferenceUtil(getActivity()!!).getLocation(),
			prePopulate = true
		)
		registerRouterListener()
	}

	/**
	 * Routes every pay click through onPayClicked.
	 */
	override val payClickListener: View.OnClickListener = clickListener

	/**
	 * No list is drawn on this screen; only bindOfferSelection fills the view.
	 */
	override fun bindOfferList(view: View, walletItems: List<WalletItem>) {

	}

	companion object {


		private const val TAG = "purchase_wallet"

		/**
		 * Creates an instance of the purchase wallet screen
		 *
		 * @param quoteTransactionId   quote id
		 * @param fromCheckoutCardList Whether the screen was opened from the checkout card list
		 *
		 * @return the purchase wallet controller
		 */
		fun newInstance(
			quoteTransactionId: Long?,
			fromCheckoutCardList: Boolean
		): PurchaseWalletController {
			val args = Bundle()
			// A null id leaves QUOTE_ID unset, which loadWalletOffers then reads as 0.
			if (quoteTransactionId != null) {
				args.putLong("QUOTE_ID", quoteTransactionId)
			}
			args.putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
			return PurchaseWalletController(args)
		}
	}
}
