/*
 * Turns navigation requests into screen changes in three ways. Activity intents switch between the
 * pager, main and onboarding activities. Conductor Router calls either replace the backstack with
 * setRoot or stack a screen with pushController, each wrapping its controller with the inherited
 * transaction(). FragmentManager replacements put find-parking sheets into a caller's container.
 * Many methods are alternate names that forward to one another. Screens that report back are given
 * the caller as their targetController before they are pushed.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.account2.ProfileController
import app.addcard.AddCardController
import app.checkout.ConfirmPaymentFragment
import app.checkout.ConfirmWalletPaymentController
import app.checkout.PaymentMethodFragment
import app.findparking.NearbyZonesBottomSheet
import app.findparking.PoiDetailSheetFragment
import app.findparking.ZoneDetailBottomSheetFragment
import app.history.HistoryFragment
import app.login.country.CountrySelectController
import app.parking.session.SessionDetailController
import app.payment.PaymentMethod
import app.payment.checkout.PaymentListFragment
import app.payment2.BaseNavigator
import app.quote.ExtendSessionController
import app.paypal.AddPayPalFragment
import app.paypal2.EditPayPalFragment
import app.screens.WebViewController
import app.ui.language.LanguageSelectionFragment
import app.vehicles.VehicleListFragment
import app.wallet.PurchaseWalletController
import app.wallet.SelectWalletController
import app.wallet.history.WalletTransactionsFragment
import app.wallet2.EditWalletController
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import io.parking.core.data.zone.Zone
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import parking.reducer.EntryFragment
import resources.ResourcesFragment
import settings.SettingsController
import support.SupportController
import vehicle.AddVehicleController

class MainNavigationEventHandler : BaseNavigator() {

    // Activities

    fun openMain(activity: Activity) {
        // Finishing the caller means back from the pager does not return to it.
        activity.startActivity(Intent(activity, PagerActivity::class.java))
        activity.finish()
    }

    fun navigateToMain(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    // Login starts on a cleared task, so back cannot return to the signed-in screens.
    fun navigateToLogin(activity: Activity) {
        // CLEAR_TASK removes every activity in the task, the caller included, so it is not
        // finished here.
        activity.startActivity(
            Intent(activity, OnBoardingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * Alias for navigateToLogin.
     */
    fun navigateToStart(activity: Activity) = navigateToLogin(activity)

    // The map is the first page of the home pager, which sits below the current activity.
    fun navigateToMap(router: Router, location: Zone.Location? = null) {
        // With no activity attached to the router, nothing happens. With CLEAR_TOP and SINGLE_TOP,
        // an existing PagerActivity gets the intent and the activities above it are closed,
        // instead of a second pager being started.
        router.activity?.let {
            it.startActivity(
                Intent(it, PagerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    // ControllerActivity roots

    fun navigateToCreateSession(router: Router, selectedZoneJson: String?, asRoot: Boolean) {
        val transaction = transaction(EntryFragment.create(selectedZoneJson))
        // setRoot drops the whole backstack, so with asRoot true, back leaves the flow instead of
        // returning to the caller.
        if (asRoot) router.setRoot(transaction) else router.pushController(transaction)
    }

    fun navigateToSessionDetail(router: Router, sessionId: Long, isFromCreateSession: Boolean) {
        // Always becomes the root, unlike showSessionDetails, which pushes the same controller.
        router.setRoot(transaction(SessionDetailController.create(sessionId, isFromCreateSession)))
    }

    // Wallet-only quotes are confirmed on the wallet screen. From the map (ControllerActivity) the
    // screen is the root; otherwise it is pushed over the caller. Either way it closes the
    // activity when done.
    fun navigateToConfirmPayment(
        router: Router,
        quoteId: Long,
        sessionId: Long? = null,
        isCreateSession: Boolean = false,
        zoneName: String,
        spaceNumberOrLicensePlate: String,
        zoneNumber: String,
        isZoneSmsEnabled: Boolean? = null,
        isFromMap: Boolean = false,
        locationType: String,
        isCommercialZoneSelected: Boolean = false,
        isWalletOnly: Boolean = false
    ) {
        // Both screens take the same twelve arguments in the same order, with the literal true,
        // null and true in fixed slots, so a change to one signature has to be matched in the
        // other and in startSession and navigateToReceipt.
        val transaction = transaction(
            if (isWalletOnly) ConfirmWalletPaymentController.newInstance(
                zoneName, zoneNumber, spaceNumberOrLicensePlate, quoteId, sessionId, isCreateSession,
                isZoneSmsEnabled, true, null, true, locationType, isCommercialZoneSelected
            ) else ConfirmPaymentFragment.newInstance(
                zoneName, zoneNumber, spaceNumberOrLicensePlate, quoteId, sessionId, isCreateSession,
                isZoneSmsEnabled, true, null, true, locationType, isCommercialZoneSelected
            )
        )
        if (isFromMap) router.setRoot(transaction) else router.pushController(transaction)
    }

    fun navigateToExtendSession(router: Router, sessionId: Long) {
        // This method and the ones up to navigateToParkingHistory replace the backstack with their
        // screen, so each acts as a top-level destination.
        router.setRoot(transaction(ExtendSessionController.create(sessionId)))
    }

    fun navigateToAccount(router: Router) {
        router.setRoot(transaction(ProfileController()))
    }

    fun navigateToPayment(router: Router, selectedMethod: PaymentMethod?) {
        // Only the selection is set; the list's other options keep their defaults.
        router.setRoot(transaction(PaymentListFragment.newInstance(selectedMethod = selectedMethod)))
    }

    fun navigateToVehicles(router: Router) {
        router.setRoot(transaction(VehicleListFragment()))
    }

    fun navigateToSupport(router: Router) {
        router.setRoot(transaction(SupportController()))
    }

    fun navigateToSettings(router: Router) {
        router.setRoot(transaction(SettingsController()))
    }

    fun navigateToResources(router: Router) {
        router.setRoot(transaction(ResourcesFragment()))
    }

    fun navigateToParkingHistory(router: Router) {
        router.setRoot(transaction(HistoryFragment()))
    }

    // Create session and checkout

    fun startSession(
        router: Router,
        quoteId: Long,
        sessionId: Long?,
        zoneName: String,
        spaceOrPlate: String,
        zoneNumber: String,
        cardId: Long?,
        enabled: Boolean,
        locationLabel: String,
        isCommercial: Boolean,
        isWalletOnly: Boolean
    ) {
        // Always pushes over the caller. Compared with navigateToConfirmPayment it passes false in
        // the create-session slot and in the first fixed slot, and the caller's cardId in place of
        // null.
        router.pushController(
            transaction(
                if (isWalletOnly) ConfirmWalletPaymentController.newInstance(
                    zoneName, zoneNumber, spaceOrPlate, quoteId, sessionId, false,
                    enabled, false, cardId, true, locationLabel, isCommercial
                ) else ConfirmPaymentFragment.newInstance(
                    zoneName, zoneNumber, spaceOrPlate, quoteId, sessionId, false,
                    enabled, false, cardId, true, locationLabel, isCommercial
                )
            )
        )
    }

    // After a wallet is funded, its quote is confirmed with the wallet.
    fun navigateToReceipt(
        wrapper: Router,
        quoteId: Long,
        zoneName: String,
        zoneNumber: String,
        spaceNumber: String,
        showReceipt: Boolean,
        location: String,
        prePopulate: Boolean
    ) {
        // With showReceipt false, nothing is shown.
        if (!showReceipt) return
        // Always opens the wallet confirmation, with no session id and no card.
        wrapper.pushController(
            transaction(
                ConfirmWalletPaymentController.newInstance(
                    zoneName, zoneNumber, spaceNumber, quoteId, null, false,
                    null, false, null, true, location, false
                )
            )
        )
    }

    fun showAddPayment(
        walletFlags: List<Boolean>?,
        router: Router,
        zoneId: Long,
        quoteId: Long,
        paymentOptions: List<String>?,
        userWallets: List<Long>?,
        selectedMethod: PaymentMethod?,
        fromPurchaseWallet: Boolean,
        target: Controller
    ) {
        val fragment = PaymentMethodFragment.newInstance(
            zoneId, quoteId, paymentOptions, userWallets, walletFlags, selectedMethod, fromPurchaseWallet
        )
        // Set before the push, so the payment method screen can reach the caller as its target.
        fragment.targetController = target
        router.pushController(transaction(fragment))
    }

    /**
     * Alias for showAddPayment.
     */
    fun openPaymentSelection(
        walletFlags: List<Boolean>?,
        router: Router,
        zoneId: Long,
        quoteId: Long,
        paymentOptions: List<String>?,
        userWallets: List<Long>?,
        selectedMethod: PaymentMethod?,
        fromPurchaseWallet: Boolean,
        target: Controller
    ) = showAddPayment(
        walletFlags, router, zoneId, quoteId, paymentOptions, userWallets, selectedMethod, fromPurchaseWallet, target
    )

    // A true flag means the card or PayPal account funds a wallet for the quote.
    fun showCreditCard(router: Router, quoteId: Long?, fromExtendSession: Boolean = false) {
        // One flag drives both options, e.g. showCreditCard(router, 7, true) opens the card form
        // for quote 7 with fromPurchaseWallet and isWalletOnly both true.
        router.pushController(
            transaction(
                AddCardController.create(
                    quoteId = quoteId,
                    fromPurchaseWallet = fromExtendSession,
                    isWalletOnly = fromExtendSession
                )
            )
        )
    }

    fun showPayPal(router: Router, quoteId: Long?, fromExtendSession: Boolean = false, isFromCheckout: Boolean = false) {
        // fromExtendSession fills both flag slots of the PayPal screen.
        router.pushController(transaction(AddPayPalFragment.newInstance(quoteId, fromExtendSession, fromExtendSession)))
    }

    /**
     * Opens the wallet purchase screen for the quote, the same as openWalletReload.
     */
    fun showGooglePay(router: Router, quoteId: Long, target: Controller) =
        showWalletPurchase(router, PurchaseWalletController.newInstance(quoteId, false), target)

    fun showAddCard(router: Router) {
        // No id, so the card form opens empty, while showEditCard passes the card's id.
        router.pushController(transaction(AddCardController.create()))
    }

    fun showEditCard(router: Router, cardId: Long) {
        router.pushController(transaction(AddCardController.create(id = cardId)))
    }

    fun showWalletDetails(router: Router, walletId: Long) {
        router.pushController(transaction(EditWalletController.newInstance(walletId)))
    }

    // Wallets: PurchaseWalletController funds a wallet-only quote; SelectWalletController picks
    // one of the quote's wallet offers.

    fun showAddWallet(router: Router, quoteId: Long, target: Controller, fromCheckoutCardList: Boolean) =
        showWalletPurchase(router, SelectWalletController.newInstance(quoteId, fromCheckoutCardList), target)

    /**
     * showWalletPayment, showQuotePaymentMethods, openWalletReload, navigateToWallet and
     * showGooglePay all open PurchaseWalletController; showAddWallet, showPaymentOptions and
     * navigateToPayments open SelectWalletController. Only the four methods with
     * fromCheckoutCardList pass it on; the others pass false.
     */
    fun showWalletPayment(router: Router, quoteId: Long, target: Controller, fromCheckoutCardList: Boolean, prePopulate: Boolean) =
        showWalletPurchase(router, PurchaseWalletController.newInstance(quoteId, fromCheckoutCardList), target)

    fun showPaymentOptions(router: Router, quoteId: Long, target: Controller, fromCheckoutCardList: Boolean, prePopulate: Boolean) =
        showWalletPurchase(router, SelectWalletController.newInstance(quoteId, fromCheckoutCardList), target)

    fun showQuotePaymentMethods(router: Router, quoteId: Long, target: Controller, fromCheckoutCardList: Boolean) =
        showWalletPurchase(router, PurchaseWalletController.newInstance(quoteId, fromCheckoutCardList), target)

    fun openWalletReload(router: Router, quoteId: Long, target: Controller) =
        showWalletPurchase(router, PurchaseWalletController.newInstance(quoteId, false), target)

    fun navigateToWallet(router: Router, quoteId: Long, target: Controller, isFromPayPal: Boolean, showSheet: Boolean) =
        showWalletPurchase(router, PurchaseWalletController.newInstance(quoteId, false), target)

    fun navigateToPayments(router: Router, quoteId: Long, target: Controller, isFromPayPal: Boolean, isWalletBundle: Boolean) =
        showWalletPurchase(router, SelectWalletController.newInstance(quoteId, false), target)

    private fun showWalletPurchase(router: Router, controller: Controller, target: Controller) {
        // The target is set before the push, so the controller already has it when it is attached.
        controller.targetController = target
        router.pushController(transaction(controller))
    }

    // Funding source of a wallet: the payment list in edit-wallet mode. From the manage-wallet
    // menu the list saves the choice to the wallet itself.
    fun showWalletFundingSources(
        router: Router,
        target: Controller,
        fromManageWallet: Boolean,
        isWalletOnly: Boolean,
        selectedItem: PaymentMethod?,
        acceptedPaymentTypes: List<String>
    ) {
        // Edit-wallet mode is always on here, and the accepted types limit which funding options
        // are offered.
        val fragment = PaymentListFragment.newInstance(
            fromEditWallet = true,
            fromManageWallet = fromManageWallet,
            selectedMethod = selectedItem,
            offerPaymentOptions = acceptedPaymentTypes
        )
        fragment.targetController = target
        router.pushController(transaction(fragment))
    }

    fun openPaymentSelector(
        router: Router,
        target: Controller,
        fromEditWallet: Boolean,
        selectedItem: PaymentMethod?,
        acceptedPaymentTypes: List<String>
    ) {
        // Unlike showWalletFundingSources, edit-wallet mode comes from the caller and
        // fromManageWallet keeps its default.
        val fragment = PaymentListFragment.newInstance(
            fromEditWallet = fromEditWallet,
            selectedMethod = selectedItem,
            offerPaymentOptions = acceptedPaymentTypes
        )
        fragment.targetController = target
        router.pushController(transaction(fragment))
    }

    fun openWalletHistory(router: Router, walletId: Long, currency: String) {
        router.pushController(transaction(WalletTransactionsFragment.newInstance(walletId, currency)))
    }

    // Payment list

    fun navigateToCardList(router: Router, quoteId: Long?, fromCheckout: Boolean, prePopulate: Boolean) {
        // Always pushes the payment list with nothing selected.
        router.pushController(transaction(PaymentListFragment.newInstance(selectedMethod = null)))
    }

    /**
     * Alias for showEditCard.
     */
    fun openCardDetails(router: Router, cardId: Long) = showEditCard(router, cardId)

    /**
     * Alias for showWalletDetails.
     */
    fun openWalletDetails(router: Router, walletId: Long) = showWalletDetails(router, walletId)

    fun openPayPalDetails(router: Router) {
        router.pushController(transaction(EditPayPalFragment.create()))
    }

    fun openAddCard(router: Router, fromPaymentList: Boolean, returnToList: Boolean) {
        // fromPaymentList is passed to the card form as fromCardList.
        router.pushController(transaction(AddCardController.create(fromCardList = fromPaymentList)))
    }

    fun openAddPayPal(router: Router, fromPaymentList: Boolean, returnToList: Boolean) {
        // Opens PayPal with no quote and false and null in its flag slots, unlike showPayPal.
        router.pushController(transaction(AddPayPalFragment.newInstance(null, false, null)))
    }

    // Vehicles, sessions, pages

    fun navigateToVehicle(router: Router, countryCode: String? = null, id: Long = 0L) {
        // countryCode and id are passed straight through; with the defaults the form gets null and
        // 0.
        router.pushController(transaction(AddVehicleController.create(countryCode, id = id)))
    }

    fun showSessionDetails(router: Router, sessionId: Long) {
        // Pushed over the caller, with create's default of false for isFromCreateSession, unlike
        // navigateToSessionDetail.
        router.pushController(transaction(SessionDetailController.create(sessionId)))
    }

    fun showHtmlPage(router: Router, page: String) {
        router.pushController(transaction(WebViewController.newInstance(filename = page)))
    }

    /**
     * Alias for showHtmlPage.
     */
    fun openPage(router: Router, page: String) = showHtmlPage(router, page)

    fun showCountrySelect(router: Router, target: Controller, iso: String) {
        // The target goes into the controller's arguments rather than onto targetController.
        router.pushController(transaction(CountrySelectController.newInstance(iso, target)))
    }

    /**
     * Alias for showCountrySelect.
     */
    fun showCountrySelection(router: Router, target: Controller, iso: String) = showCountrySelect(router, target, iso)

    fun openLanguageSelection(router: Router) {
        router.pushController(transaction(LanguageSelectionFragment()))
    }

    // Find parking sheets, shown in the calling fragment's container

    fun showZoneDetails(fragmentManager: FragmentManager, container: ViewGroup) {
        // replace removes whatever fragment is in the container; the tag lets the sheet be found
        // later with findFragmentByTag. commit() is asynchronous, so the fragment is not attached
        // when this method returns.
        fragmentManager.beginTransaction()
            .replace(container.id, ZoneDetailBottomSheetFragment(), "ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .commit()
    }

    fun showPoiDetails(fragmentManager: FragmentManager, container: ViewGroup) {
        // Tagged with the fragment's own constant, so lookups share that one value.
        fragmentManager.beginTransaction()
            .replace(
                container.id,
                PoiDetailSheetFragment(),
                PoiDetailSheetFragment.POI_DETAIL_BOTTOM_SHEET_FRAGMENT
            )
            .commit()
    }

    fun showNearbyZones(fragmentManager: FragmentManager, container: ViewGroup) {
        // Added without a tag, so it can only be found through the container.
        fragmentManager.beginTransaction()
            .replace(container.id, NearbyZonesBottomSheet())
            .commit()
    }
}
