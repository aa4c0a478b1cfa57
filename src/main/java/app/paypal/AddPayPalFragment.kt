/*
 * Adds PayPal as a payment method. It fetches a token from PayPalViewModel, loads the PayPal page
 * with that token in a WebView, and watches each finished URL for success or cancel markers. On
 * success the arguments set by newInstance decide whether to open the wallet, open payments, or
 * raise the activity-scoped flag and leave through registerRouterListener. handleSuccess relies on
 * the lateinit shared view models that initPayments assigns, so success must not arrive before
 * initPayments has run.
 */
package app.paypal

import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.checkout.SelectedPaymentSharedViewModel
import app.navigation.MainNavigationEventHandler
import app.payment.checkout.GPayFlagViewModel
import app.payment2.BasePaymentController
import app.resources.ViewIds
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import app.payment.PayPalPaymentItem
import javax.inject.Inject

class AddPayPalFragment(args: Bundle) : BasePaymentController(args) {
    @Inject lateinit var viewModel: PayPalViewModel
    /**
     * Activity-scoped, so the selected payment method set here is visible to other screens of the
     * same activity.
     */
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    private lateinit var cardListSharedViewModel: GPayFlagViewModel
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    /**
     * Null when no quote was passed; see the zero check in onViewCreated.
     */
    private var quoteId: Long? = null
    override val screenName = "account_add_paypal"

    // Loading state is observed without updating the UI
    private val loadingObserver = Observer<Boolean> { }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        view.findViewById<TextView>(ViewIds.TITLE).text =
            activity?.getString(R.string.add_payment)
        setupToolbar(view.findViewById<MaterialToolbar>(ViewIds.TOOLBAR))

        viewModel.loadingState.reObserve(this, loadingObserver)

        // getLong returns 0 for a missing key, so both an absent argument and a quote id of 0 end
        // up as null.
        quoteId = if (args.getLong("quote_id") != 0L) args.getLong("quote_id") else null

        // Observed with this controller as owner, and a new fetch is started each time the view is
        // created.
        viewModel.fetchPayPalToken().observe(this) { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    // Only the lowercase escape %2d is turned back into a hyphen; any other
                    // percent escapes in the token are left as they are.
                    resource?.data?.token
                        ?.replace("%2d", "-")
                        ?.let {
                            loadPayPalPage(it)
                        }
                }

                // A failed fetch takes the same exit path as a cancelled payment.
                Status.ERROR -> registerRouterListener()
                else -> {
                }
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_paypal, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.trackScreen(this)

        paymentSharedViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity, viewModelFactory)[SelectedPaymentSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")

        cardListSharedViewModel =
            activity?.run { ViewModelProvider(this as FragmentActivity)[GPayFlagViewModel::class.java] }
                ?: throw Exception("Invalid Activity")
    }

    private fun loadPayPalPage(token: String) {
        // Returns without loading if the view is already gone or lacks the WebView.
        val webView: WebView = view?.findViewById(R.id.paypalWebview) ?: return

        webView.webViewClient = object : WebViewClient() {
            // Every finished page hides the loader. Only URLs containing a marker act, and success
            // is checked first, so a URL with both markers counts as success.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                this@AddPayPalFragment.view?.findViewById<LinearLayout>(R.id.webViewLoader)?.visibility =
                    View.GONE
                if (url?.contains("paypal_success=1") == true) {
                    handleSuccess()

                } else if (url?.contains("paypal_canceled=1") == true) {
                    handleCancel()
                }
            }
        }

        // CookieManager is a process-wide singleton, so this enables cookies for every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(true)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)

        // The token is appended directly to the URL, with no separator added. The page is served
        // beside the API when its base URL is set (app.baseUrl).
        webView.loadUrl((System.getProperty("app.baseUrl")?.let { "${it}paypal?token=" } ?: getStringOrEmpty(R.string.paypalUrl)) + token)
    }

    private fun handleCancel() {
        registerRouterListener()
    }

    private fun handleSuccess() {
        // getBoolean gives false for a missing key, so any caller that did not pass the flag takes
        // the fallback below.
        if (args.getBoolean("from_purchase_wallet") == true) {
            paymentSharedViewModel.setSelectedPaymentMethod(PayPalPaymentItem(0))
            if (args.getBoolean("is_wallet_only") == true) {
                // With no quote id, run is skipped and control falls through to the flag and
                // router listener below.
                quoteId?.run {
                    mainNavigationEventHandler.navigateToWallet(
                        router, this, target = this@AddPayPalFragment, isFromPayPal = true, showSheet = true
                    )
                    return
                }
            } else {
                quoteId?.run {
                    mainNavigationEventHandler.navigateToPayments(
                        router, this, target = this@AddPayPalFragment, isFromPayPal = true, isWalletBundle = true
                    )
                    return
                }

            }
            // Raising the shared flag before leaving lets the card list screen react to the new
            // method.
            cardListSharedViewModel.flag.value = true
            registerRouterListener()
            return
        }
        cardListSharedViewModel.flag.value = true
        registerRouterListener()
    }

    companion object {
        fun newInstance(quoteId: Long?, isFromPurchaseWallet: Boolean, isWalletOnly: Boolean?): AddPayPalFragment {
            val bundle = Bundle()
            // A null quoteId or isWalletOnly leaves the key out, so it reads back as 0 or false.
            quoteId?.run {
                bundle.putLong("quote_id", this)
            }
            bundle.putBoolean("from_purchase_wallet", isFromPurchaseWallet)
            isWalletOnly?.run {
                bundle.putBoolean("is_wallet_only", isWalletOnly)
            }
            return AddPayPalFragment(bundle)
        }
    }
}
