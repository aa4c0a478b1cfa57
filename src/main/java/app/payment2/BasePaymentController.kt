/*
 * Base controller for payment screens that binds the toolbar, shows error notifications through a
 * queue and runs Google Pay checks and payment requests. The first view inflation calls
 * initPayments, which creates the notification queue and payments client from the activity, and
 * onContextAvailable rebuilds both for a recreated activity. isReadyToPay updates googlePayReady
 * asynchronously, and getPaymentMethodLabels reads that flag to decide whether Google Pay is
 * listed. The swap flag is computed at most once in bindToolbar and kept across state save and
 * restore.
 */
package app.payment2

import analytics.ActivityAnalytics
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import app.checkout.ConfirmPaymentController
import base.BaseController
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import googlepay.GooglePayRequest
import googlepay.GooglePayRequestType
import io.parking.core.data.payments.PaymentOption
import app.log.Logger2
import app.error.ErrorMessages
import notifications.NotificationQueue
import org.json.JSONException
import swap.SwapChildController
import swap.SwapController
import kotlin.math.roundToInt

abstract class BasePaymentController : BaseController {

    /**
     * Null means not yet computed; it is filled in by bindToolbar or by onRestoreInstanceState.
     */
    private var isSwap: Boolean? = null

    var toolbar: MaterialToolbar? = null
        private set

    private var notificationQueue: NotificationQueue? = null

    /**
     * Assigned only in initPayments or onContextAvailable, and only when an activity is attached,
     * so isReadyToPay and requestPayment throw if they run before that.
     */
    private lateinit var paymentsClient: PaymentsClient

    /**
     * Stays false until an isReadyToPay task succeeds, so Google Pay is left out of the labels
     * until then.
     */
    private var googlePayReady: Boolean = false

    private var viewInflated = false

    constructor() : super()
    constructor(args: Bundle) : super(args)

    override fun onAttach(view: View) {
        super.onAttach(view)
        // A screen view is tracked on every attach, under the current screenName.
        analytics = ActivityAnalytics(activity as Context)
        analytics.trackScreen(activity as Activity, screenName, null)
    }

    /**
     * The default for showNavigation hides the navigation icon when this is the only controller on
     * the backstack (size 1) and shows it when the size is 2 or more.
     */
    fun bindToolbar(
        toolbar: MaterialToolbar,
        showNavigation: Boolean = router.backstackSize > 1,
        forceBack: Boolean = false,
        label: String = "",
        forceClose: Boolean = false
    ) {
        this.toolbar = toolbar
        toolbar?.title = label

        if (showNavigation) {
            // The controller on top of the backstack decides whether this is a swap screen
            val rootRouter = router.backstack
            val rootController = rootRouter.last().controller

            // Cache it so that it is calculated at most once
            if (isSwap == null) {
                isSwap = rootController is SwapController || rootController is SwapChildController
            }

            // On a swap screen the back button acts as a close button, unless a back button is forced
            val icon: Drawable?
            var navButtonContentDescription: String? = null
            // Case table: forceClose gives the close icon; a swap screen gives the close icon
            // unless forceBack is set; anything else gives the back arrow. For example, isSwap
            // true with forceBack false gives close, and isSwap true with forceBack true gives
            // back.
            if (!forceClose && (isSwap != true || forceBack)) {
                navButtonContentDescription = resources?.getString(R.string.content_description_back_button)
                icon =
                    ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)
            } else {
                navButtonContentDescription = resources?.getString(R.string.content_description_close_button)
                icon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_close)
            }

            this.toolbar?.navigationIcon = icon
            this.toolbar?.navigationContentDescription = navButtonContentDescription

            this.toolbar?.setNavigationOnClickListener {
                goBack()
            }
        }
        // The menu is cleared whether or not navigation is shown.
        toolbar?.let { clearToolbarMenu(it) }
    }

    override fun setupToolbar(toolbar: MaterialToolbar?, showNavigation: Boolean) {
        toolbar?.let { bindToolbar(it, showNavigation) }
    }

    @JvmName("currentToolbar")
    fun getToolbar(): MaterialToolbar? = toolbar

    @JvmName("disposableBag")
    fun getDisposables() = disposables

    open fun goBack() {
        activity?.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        notificationQueue?.clear()
        disposables.dispose()
    }

    open fun clearToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.menu.clear()
    }

    /**
     * Does nothing when no activity is attached, which leaves the queue null and the client
     * unassigned.
     */
    open fun initPayments() {
        activity?.let {
            notificationQueue = NotificationQueue(it)
            paymentsClient = GooglePayRequest.createPaymentsClient(it)
        }
    }

    private fun onReadyToPayComplete(completedTask: Task<Boolean>) {
        try {
            // getResult rethrows a failure as ApiException; a null result leaves googlePayReady
            // unchanged.
            completedTask.getResult(ApiException::class.java)?.let {
                googlePayReady = it
            }
        } catch (exception: ApiException) {
            Logger2.error(exception, "GooglePay: isReadyToPay failed")
        }
    }

    /**
     * The result of this is updating [googlePayReady].
     *
     * @param cardsToAllow Card networks that are allowed to use with Google Pay. When empty, the networks of the request are left unchanged.
     */
    fun isReadyToPay(cardsToAllow: List<String>): Task<Boolean> {
        val requestType = GooglePayRequestType.ReadyToPay
        val requestUpdate = GooglePayRequest()

        if (cardsToAllow.isNotEmpty()) {
            // Duplicates are removed before the networks are set on the request.
            requestUpdate.setAllowedCardNetworks(cardsToAllow.distinct())
        }

        val request = IsReadyToPayRequest.fromJson(requestUpdate.toJson(requestType).toString())
        val task = paymentsClient.isReadyToPay(request)
        // The listener updates googlePayReady even if the caller never observes the returned task.
        task.addOnCompleteListener { onReadyToPayComplete(it) }
        return task
    }

    fun registerRouterListener() {
        router.popController(this)
    }

    fun enqueueNotifications(vararg configs: ErrorMessages) {
        activity?.apply {
            // Before initPayments has created the queue, the null-safe calls skip the notification
            // without showing anything.
            notificationQueue?.add(*configs)?.show()
        }
    }

    /**
     * Will launch the GooglePay dialog.
     *
     * @param amount to pay for the request in major units, ie: $2.30
     * @param currency locale's string representation
     * @param country locale's string representation
     * @param cardsToAllow Card networks that are allowed to use with Google Pay. When empty, the networks of the request are left unchanged.
     *
     * @see GooglePayRequest
     */
    fun requestPayment(
        amount: Float,
        currency: String,
        country: String,
        cardsToAllow: List<String>
    ) {
        try {
            val requestType = GooglePayRequestType.PaymentData
            val requestUpdate = GooglePayRequest()

            if (cardsToAllow.isNotEmpty()) {
                requestUpdate.setAllowedCardNetworks(cardsToAllow.distinct())
            }
            requestUpdate.apply {
                // The amount is converted to minor units as a whole number, for example 2.30f
                // times 100 is about 229.99998, which rounds to 230 and is sent as "230".
                setTotalPrice((amount * 100).roundToInt().toString())
                setCountryCode(country)
                setCurrencyCode(currency)
            }

            // If no JSON is produced, the method returns without launching the dialog or showing
            // an error.
            val requestJson = requestUpdate.toJson(requestType) ?: return

            val request = PaymentDataRequest.fromJson(requestJson.toString())

            // Since loadPaymentData may show the UI asking the user to select a payment method, we use
            // AutoResolveHelper to wait for the user interaction to finish.
            LOAD_PAYMENT_DATA_REQUEST_CODE.let { requestCode ->
                activity?.let { activity ->
                    registerForActivityResult(requestCode)
                    AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request),
                        activity,
                        requestCode
                    )
                }
            }
        } catch (ex: JSONException) {
            // A JSON failure while building the request shows the payment-failed message, and no
            // dialog opens.
            showErrorMessage(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // isSwap is restored only when it was saved, so an uncomputed flag stays null.
        if (savedInstanceState.containsKey(IS_SWAP_KEY)) {
            isSwap = savedInstanceState.getBoolean(IS_SWAP_KEY)
        }
    }

    override fun showErrorMessage(resId: Int) {
        resources?.apply {
            getString(resId)?.let {
                enqueueNotifications(ErrorMessages.error(it))
            }
        }
    }

    fun showFormattedError(resId: Int, vararg formatArgs: Any?) {
        resources?.apply {
            getString(resId, *formatArgs)?.let {
                enqueueNotifications(ErrorMessages.formattedError(it))
            }
        }
    }

    fun showMessage(message: ErrorMessages) {
        notificationQueue?.showMessage(message)
    }

    override fun showServerError() {
        showErrorMessage(R.string.server_error)
    }

    fun showUseQuoteError() {
        showErrorMessage(R.string.use_quote_error)
    }

    fun setSoftInputResize() {
        activity?.let {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    fun hideKeyboard() {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            view?.windowToken,
            0
        )
    }

    fun getPaymentMethodLabels(paymentTypes: List<String>): List<String> {
        // The comparator moves the Google Pay label ahead of the others and then the PayPal label.
        val comparator = Comparator { a: String, b: String ->
            when {
                a == getStringOrEmpty(R.string.google_pay) -> -1
                b == getStringOrEmpty(R.string.google_pay) -> 1
                a == getStringOrEmpty(R.string.paypal) -> -1
                b == getStringOrEmpty(R.string.paypal) -> 1
                else -> 1
            }
        }

        return paymentTypes
            .map { card ->
                if (PaymentOption.PaymentOptionCreditCards.values().map { it.name.lowercase() }.contains(card)) "credit_card" else card
            }
            .mapNotNull { paymentMethod ->
                when {
                    paymentMethod == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase() -> {
                        // Google Pay is dropped unless an earlier isReadyToPay has already set
                        // googlePayReady.
                        if (googlePayReady) getStringOrEmpty(R.string.google_pay) else null
                    }
                    paymentMethod == PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase() -> getStringOrEmpty(
                        R.string.credit_card
                    )
                    paymentMethod == PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase() -> getStringOrEmpty(R.string.paypal)
                    else -> null
                }
            }.distinct()
            .sortedWith(comparator)
    }

    fun getStringOrEmpty(resId: Int): String {
        // Returns an empty string when no activity is attached, so label comparisons and outputs
        // then use empty strings.
        return activity?.resources?.getString(resId) ?: ""
    }

    /**
     * Final, so subclasses supply their view through createView and cannot skip the one-time
     * payment setup.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Payments are set up only on the first inflation
        if (!viewInflated) {
            viewInflated = true
            initPayments()
        }

        return createView(inflater, container)
    }

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        // A recreated activity gets its own queue and payments client.
        if (viewInflated) activity?.let {
            notificationQueue = NotificationQueue(it)
            paymentsClient = GooglePayRequest.createPaymentsClient(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once computed, which matches the containsKey check on restore.
        isSwap?.let { outState.putBoolean(IS_SWAP_KEY, it) }
    }

    companion object {
        private const val IS_SWAP_KEY = "is_swap"
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 111
    }
}
