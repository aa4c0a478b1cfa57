/*
 * Shows one wallet for editing and saves changes to its payment method and reload amount; the
 * wallet is identified by the WALLET_ID long in the controller's args. onViewBound observes the
 * wallet and binds it once data arrives. The save button sends the chosen payment item and charge
 * option through EditWalletViewModel, then refreshes the wallet list. The reload amount lives in
 * viewModel.selectedChargeOption, which binding seeds from the wallet and the amount picker
 * overwrites. A payment item chosen elsewhere reaches this screen through the activity-scoped
 * SharedEditWalletViewModel, and is applied only while that model's pending flag is set.
 */
package app.wallet2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.amountpicker.AmountPickerDialog
import analytics.AnalyticsTracker
import app.error.ErrorMessages
import app.currency.CurrencyFormatter
import app.navigation.MainNavigationEventHandler
import app.payment.CardPaymentItem
import app.payment2.BasePaymentController
import app.resources.ViewIds
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Status
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import javax.inject.Inject

/**
 * Built through newInstance so that args carries WALLET_ID; if the key is missing, Bundle.getLong
 * returns 0.
 */
class EditWalletController(args: Bundle) : BasePaymentController(args) {
    /**
     * Field-injected: viewModel is read as soon as onViewBound runs, while navHandler is first
     * needed on a menu or selector tap.
     */
    @Inject lateinit var viewModel: EditWalletViewModel
    @Inject lateinit var navHandler: MainNavigationEventHandler
    private val SCREEN_NAME = "edit_wallet"
    override val screenName: String = SCREEN_NAME
    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.track(this)
    }
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.view_edit_wallet, container, false)
        return view
    }

    /**
     * Assigned in onViewBound before the wallet observer is registered, because
     * bindPaymentSelector reads it.
     */
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val toolbar: MaterialToolbar = view.findViewById(ViewIds.toolbar)
        initToolbar(toolbar)

        view.findViewById<TextView>(ViewIds.toolbarTitle).text = view.resources.getString(R.string.manage_wallet)

        // Scoped to the hosting activity, so other screens in the same activity share this
        // instance. A null activity throws, and a host that is not a FragmentActivity fails the
        // cast.
        sharedEditWalletViewModel = activity?.let {
            ViewModelProvider(
                    it as FragmentActivity
            ).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        viewModel.getWallet(args.getLong("WALLET_ID"))
                .observe(this, { wallet ->
                    when (wallet.status) {
                        Status.SUCCESS -> {
                            //show wallet data

                            view.findViewById<LoadingButton>(ViewIds.saveButton)?.isLoading = false
                            wallet.data?.let {
                                bindWallet(view, it)
                            }
                        }
                        Status.ERROR -> {
                            view.findViewById<LoadingButton>(ViewIds.saveButton)?.isLoading = false
                            wallet.data?.let {
                                bindWallet(view, it)
                            } ?: run {
                                registerRouterListener()
                                showServerError()
                            }
                        }
                        Status.LOADING -> view.findViewById<LoadingButton>(ViewIds.saveButton)?.isLoading = true
                        else -> {}
                    }

                })

        // Saving requires a payment item. If none is set, an error notification is queued and
        // nothing is sent.
        view.findViewById<LoadingButton>(ViewIds.saveButton).button
                ?.setOnClickListener {

                    if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                        val errorString = resources?.getString(R.string.error_payment_type_required) ?: ""
                        enqueueNotifications(ErrorMessages.ShowErrorMessage.create(errorString))
                        return@setOnClickListener
                    }
                    view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem?.let {

                        // The charge flag follows from whether selectedChargeOption is set. For
                        // example, a wallet whose rechargeAmount matches no option, and which was
                        // never changed in the picker, sends false and null.
                        viewModel.updateWallet(
                                args.getLong("WALLET_ID"),
                                it,
                                viewModel.selectedChargeOption != null,
                                viewModel.selectedChargeOption?.value,

                                )
                                .observe(this) { walletResource ->
                                    when (walletResource.status) {
                                        Status.SUCCESS -> {
                                            // After a successful update, the wallet list is
                                            // fetched with true passed to getWallets. Only when
                                            // that fetch ends, in success or failure, is the
                                            // spinner stopped and the router listener registered.
                                            viewModel.walletRepository.getWallets(true).observe(this) { wallets ->
                                                when(wallets.status) {
                                                    Status.SUCCESS, Status.ERROR -> {
                                                        view.findViewById<LoadingButton>(ViewIds.saveButton).isLoading = false
                                                        registerRouterListener()
                                                    }
                                                    else -> {}
                                                }
                                            }
                                        }
                                        Status.LOADING -> {
                                            view.findViewById<LoadingButton>(ViewIds.saveButton).isLoading = true
                                        }
                                        // Unlike the success path, a failed update does not
                                        // register the router listener.
                                        Status.ERROR -> {
                                            showServerError()
                                            view.findViewById<LoadingButton>(ViewIds.saveButton).isLoading = false

                                        }
                                        else -> {}
                                    }
                                }
                    }
                }
    }

    /**
     * Details bind before the payment selector, so a pending shared selection replaces the
     * wallet's own payment item that bindWalletDetails set.
     */
    private fun bindWallet(view: View, wallet: Wallet) {
        bindWalletDetails(view, wallet)
        bindPaymentSelector(view, wallet)
        setupToolbar(wallet)
        viewModel.getWallet(args.getLong("WALLET_ID")).removeObservers(this)

    }

    /**
     * A shared item is applied only when it exists and is still pending. The flag is cleared
     * first, so a later rebind falls through to the last-used-card path.
     */
    private fun bindPaymentSelector(view: View, wallet: Wallet) {
        if (sharedEditWalletViewModel.getSelectedPaymentItem() != null && sharedEditWalletViewModel.isPreselectPending()) {
            sharedEditWalletViewModel.setPreselectPending(false)

            //Apply the pending payment item from the shared view model once
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = sharedEditWalletViewModel.getSelectedPaymentItem()
            // The !! relies on the null check in the condition above.
            view.findViewById<ImageView>(ViewIds.paymentIcon).setImageDrawable(sharedEditWalletViewModel.getSelectedPaymentItem()!!.getIcon(activity as Context))
            view.findViewById<TextView>(ViewIds.paymentDescription).setText(sharedEditWalletViewModel.getSelectedPaymentItem()!!.getDescription(PaymentSelector.NameStyle.SHORT, activity as Context))
        } else {
            //Otherwise preselect the last used card if the wallet accepts it
            viewModel.cards.observe(this) { cards ->
                if (cards.status == Status.SUCCESS) {
                    // add if accepted by wallet
                    val supportedCards = cards.data?.filter { card ->
                        wallet.offer.paymentMethods.contains(card.type)
                    }?.filter { card -> card.id == viewModel.lastUsedCardId }
                    // A card must both be accepted by the wallet's offer and equal lastUsedCardId;
                    // if none matches, the selector keeps what bindWalletDetails set.
                    supportedCards?.firstOrNull()?.let {
                        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = CardPaymentItem(it)
                    }

                }

            }
        }

        // The selector opens on the wallet's stored payment item, not on any item picked on this
        // screen.
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener {
            navHandler.openPaymentSelector(
                    router,
                    this,
                    true,
                    selectedItem = getPaymentSelectorItem(wallet),
                    acceptedPaymentTypes = getAllAcceptedOfferPaymentTypes(wallet)
                    )
        }
    }

    private fun bindWalletDetails(view: View, wallet: Wallet) {
        // The title fills the wallet_name string with app_name. With no resources it is null,
        // which leaves the TextView empty.
        val walletTitle = if (resources != null) {
            resources?.getString(R.string.wallet_name,resources?.getString(R.string.app_name))
        } else {
            null
        }
        val paymentSelectorItem = getPaymentSelectorItem(wallet)


        view.findViewById<View>(ViewIds.walletCard).findViewById<TextView>(ViewIds.walletTitle).text = walletTitle
        view.findViewById<View>(ViewIds.walletCard).findViewById<TextView>(ViewIds.walletBalance).text =
                CurrencyFormatter.format(wallet.balance, wallet.offer.currency, view.context)
        view.findViewById<ImageView>(ViewIds.walletLogo)?.visibility = View.VISIBLE
        // Offer names that contain greenp, in any case, get that logo; all other offers show the
        // generic card icon.
        if (wallet.offer.name.contains("greenp", ignoreCase = true)) {
            view.findViewById<ImageView>(ViewIds.walletLogo).setImageResource(R.drawable.ic_greenplogo)
        } else {
            view.findViewById<ImageView>(ViewIds.walletLogo).setImageResource(R.drawable.ic_history_card)
        }

        view.findViewById<ImageView>(ViewIds.paymentIcon).setImageDrawable(paymentSelectorItem?.getIcon(activity as Context))

        view.findViewById<TextView>(ViewIds.paymentDescription).setText(paymentSelectorItem?.getDescription(PaymentSelector.NameStyle.SHORT, activity as Context))

        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = paymentSelectorItem

        // Matches the saved rechargeAmount against each option's value. For example,
        // rechargeAmount 20 with options valued 10 and 20 selects the 20 option, and the row shows
        // that option's fee. With no match the field is null and the row shows the raw
        // rechargeAmount.
        viewModel.selectedChargeOption = wallet.offer.chargeOptions.find { it.value == wallet.rechargeAmount }
        view.findViewById<View>(ViewIds.reloadAmountRow).findViewById<TextView>(ViewIds.reloadAmount).text = CurrencyFormatter.format(viewModel.selectedChargeOption?.fee ?: wallet.rechargeAmount, wallet.offer.currency, view.context)
        // The sheet lists offerChargeOptions, but the picked index is looked up in chargeOptions,
        // so the two lists must line up index for index.
        view.findViewById<View>(ViewIds.reloadAmountRow).setOnClickListener { picker ->
            AmountPickerDialog
                    .create(picker.context,
                            { index ->
                                val selected = wallet.offer.chargeOptions[index]
                                picker.findViewById<TextView>(ViewIds.reloadAmount).text = CurrencyFormatter.format(selected.fee, wallet.offer.currency, picker.context)

                                viewModel.selectedChargeOption = selected
                            },
                            { sheet ->
                                val chargeOptions = wallet.offer.offerChargeOptions
                                sheet.setItems(chargeOptions)
                                // Preselects by matching fee, not value. With no selected option
                                // or no match, indexOfFirst gives -1.
                                val selectedIndex = chargeOptions.indexOfFirst {  chargeOption ->
                                    chargeOption.fee == viewModel.selectedChargeOption?.fee
                                }
                                sheet.setSelectedIndex(selectedIndex)
                            })
                    .show()
        }
    }

    /**
     * The history item is tinted with the accent colour and opens wallet history for this wallet's
     * id and currency; any other item goes to onOptionsItemSelected.
     */
    private fun setupToolbar(wallet: Wallet) {
        toolbar?.let { toolbar ->
            toolbar.inflateMenu(R.menu.menu_edit_wallet)

            toolbar.menu.findItem(R.id.action_view_wallet_history)
                    .icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))

            toolbar.setOnMenuItemClickListener { menuItem ->
                when(menuItem.itemId) {
                    R.id.action_view_wallet_history -> {
                        navHandler.openWalletHistory(router,wallet.id,wallet.offer.currency)
                        true
                    }
                    else -> super.onOptionsItemSelected(menuItem)
                }
            }
        }
    }


    companion object {

        /**
         * Stores walletId under WALLET_ID, the key every lookup in this controller reads.
         */
        fun newInstance(walletId: Long) =
                EditWalletController(
                        Bundle().apply {
                            putLong("WALLET_ID", walletId)
                        }
                )
    }
}
