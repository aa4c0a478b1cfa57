/*
 * Shows the cost of a wallet offer as a payment breakdown and submits the wallet purchase when pay
 * is pressed. The quote for QUOTE_ID is loaded through viewModel, and its offer options become
 * wallet items handed to the base class callback. Before it calls submitWalletPurchase, the pay
 * listener needs three things: an item in the payment selector, a method in viewModel and a wallet
 * item in paymentSharedViewModel.
 */
package app.wallet

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.error.ErrorMessages
import app.payment.PaymentMethod
import app.resources.ViewIds
import app.wallet.WalletPagerAdapter.WalletItem
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.details.DetailsView.DetailItem
import io.parking.core.ui.widgets.details.DetailsView.FeeItem
import io.parking.core.ui.widgets.details.DetailsView.ItemType.FEE
import io.parking.core.ui.widgets.details.DetailsView.ItemType.TITLE
import io.parking.core.ui.widgets.details.DetailsView.ItemType.TOTAL
import io.parking.core.ui.widgets.payment.PaymentSelector

class SelectWalletController(args: Bundle) : WalletOffersController(args) {
    /**
     * The selector's item is checked first, and the user is notified if none is set. If viewModel
     * has no method or no wallet item is stored, the click does nothing and shows no message.
     */
    private val clickListener = View.OnClickListener {
        val walletInfoView = view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        val purchaseInfo: PaymentMethod? = walletInfoView?.paymentItem

        if (purchaseInfo == null) {
            enqueueNotifications(
                ErrorMessages.create(
                    resources?.getString(R.string.error_payment_type_required)
                        ?: "Please select a valid payment type to continue"
                )
            )
            return@OnClickListener
        }

        val selectedPayment: PaymentMethod? = viewModel.selectedMethod.value
        val walletItem: WalletItem? = paymentSharedViewModel.walletInfo

        if (selectedPayment != null && walletItem != null) {
            // The purchase is submitted before the in-progress flag and router listener are set.
            // The flag is set only when the screen came from the checkout card list.
            submitWalletPurchase(selectedPayment, walletItem)
            if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
                paymentSharedViewModel.inProgress = true
            }
            registerRouterListener()
        }
    }

    override val screenName: String = TAG

    override fun loadWalletOffers(callback: (List<WalletItem>?, Quote?) -> Unit) {
        // Maps the quote to items the same way as the purchase screen, except that the title falls
        // back to "Default Offer Name" and no selected method is stored in the items. A missing
        // QUOTE_ID reads as 0.
        viewModel.getQuote(args.getLong("QUOTE_ID")).observe(this) { quote: Quote? ->
            if (quote == null) {
                callback.invoke(null, quote)
                return@observe
            }
            val offerOptions = quote.getOfferOptions()
            val walletList =
                mutableListOf<WalletItem>()
            for (offerOption in offerOptions) {
                offerOption.offer?.let {
                    WalletItem(
                        it.id,
                        PaymentOption.PaymentOptionKeys.OFFER.name,
                        quote.currency,
                        offerOption.offerBalance,
                        offerOption.offerCost,
                        offerOption.offer?.name ?: "Default Offer Name",
                        null,
                        null
                    )
                }?.let { it1: WalletItem -> walletList.add(it1) }
            }
            callback.invoke(walletList, quote)
        }
    }

    /**
     * The details rows are cleared before new ones are set, so repeated binds replace the rows
     * rather than append to them.
     */
    override fun bindOfferSelection(
        view: View,
        currency: String,
        commercialBalance: Float?,
        transactionCost: Float
    ) {
        (view.findViewById<DetailsView>(ViewIds.detailsView)
            .findViewById<LinearLayout>(ViewIds.itemsContainer))
            .removeAllViews()
        // With a wallet balance, the fee shows the balance and the remainder is listed as a discount
        view.findViewById<DetailsView>(ViewIds.detailsView).setDetailItems(
            listOfNotNull(
                DetailItem(TITLE, view.resources.getString(R.string.payment)),
                DetailItem(FEE, Pair(view.resources.getString(R.string.wallet_value), FeeItem(commercialBalance ?: transactionCost, currency))),
                commercialBalance?.let {
					// With commercialBalance 15 and cost 20, the rows are wallet value 15,
					// discount 5 and total 20. With no balance, the wallet value is 20,
					// listOfNotNull drops the discount row, and the total is 20.
					DetailItem(FEE, Pair(view.resources.getString(R.string.discount), FeeItem(transactionCost - commercialBalance, currency)))
                },
                DetailItem(TOTAL, FeeItem(transactionCost, currency))
            ))

    }

    override val payClickListener: View.OnClickListener = clickListener

    /**
     * No list is drawn on this screen.
     */
    override fun bindOfferList(view: View, walletItems: List<WalletItem>) {
    }

    companion object {

		private const val TAG = "select_wallet"

		/**
		 * Instantiates the select wallet screen
		 *
		 * @param quoteId              Quote id.
		 * @param fromCheckoutCardList Whether the screen was opened from the checkout card list
		 * @return the select wallet View [SelectWalletController]
		 */
		fun newInstance(quoteId: Long?, fromCheckoutCardList: Boolean): SelectWalletController {
			val args = Bundle()
			// A null quote id leaves QUOTE_ID unset, and getLong then returns 0.
			if (quoteId != null) {
				args.putLong("QUOTE_ID", quoteId)
			}
			args.putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
			return SelectWalletController(args)
		}
	}
}
