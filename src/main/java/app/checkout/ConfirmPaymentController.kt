package app.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.payment.CardPaymentItem
import app.payment.EmptyPaymentItem
import app.payment.GooglePayPurchaseItem
import app.payment.PaymentMethod
import app.payment.WalletPaymentItem
import app.payment.confirm.showQuoteExpiredError
import app.payment.confirm.showValidationCodeDialog
import app.payment.confirm.startParking
import app.payment.confirm.submitPayment
import app.payment.confirm.updatePaymentState
import app.payment.confirm.updateSelectedPayment
import app.payment2.BasePaymentController
import app.preferences.OperatorLoginPreferenceUtil
import app.sessions.ui.addIfNotNull
import app.sessions.ui.showVisaBranding
import app.sessions.ui.throttledClicks
import app.wallet.WalletPagerAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import com.visa.SensoryBrandingView
import app.di.Injector
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.getAcceptedPaymentTypes
import io.parking.core.data.quote.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.quote.getValidWallets
import io.parking.core.data.quote.getWalletFlags
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import app.navigation.MainNavigationEventHandler
import notifications.AppNotification
import permissions.LocationPermissionChecker
import app.theme.ThemeColors
import tracking.logError
import tracking.logTransaction
import java.util.Locale
import javax.inject.Inject
import org.json.JSONException
import org.json.JSONObject

abstract class ConfirmPaymentController : BasePaymentController {

  constructor() : super()

  constructor(args: Bundle) : super(args)

  private lateinit var fusedLocationClient: FusedLocationProviderClient

  @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
  lateinit var viewModel: SessionPaymentViewModel
  lateinit var confirmPaymentSharedViewModel: ConfirmPaymentViewModel
  @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
  lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
  @Inject lateinit var operatorPreferences: OperatorLoginPreferenceUtil
  @Inject lateinit var sharedPreferences: SharedPreferences

  var cards: List<Card> = emptyList()
  var wallets: List<Wallet> = emptyList()
  var pendingCallback: WalletPagerAdapter? = null
  var firstQuoteLoaded = false
  var autoSelectWallet = false
  var isExtendingSession = false
    private set
  var operatorEnabled = false
    private set
  var hasPaypalLinked = false
    private set
  var themeColor: Int = 0
    private set

  private var addedCardId: Long? = null
  private var sessionId: Long? = null

  override var screenName: String = "base_create_session_confirm_pay"

  abstract val paymentClickListener: View.OnClickListener
  abstract fun updateQuoteView(quote: Quote, view: View)
  abstract fun refreshWalletView(view: View)

  override fun initPayments() {
    super.initPayments()
    sessionId = args.getLong("sessionId")
    addedCardId = args.getLong("addedCardId")
    // Bundle.getLong returns 0 for an absent key, so a sessionId of 0 means a new session rather
    // than an extension.
    isExtendingSession = sessionId != null && sessionId != 0L
    if (isExtendingSession) screenName = "extend_session_confirm"
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)
    // Injection must run before viewModelFactory is read below.
    Injector.inject(this)
    // Throws when the controller has no activity.
    val provider = activity?.let { ViewModelProvider(it as FragmentActivity, viewModelFactory) }
        ?: throw Exception("Invalid Activity")
    paymentSharedViewModel = provider.get(SelectedPaymentSharedViewModel::class.java)
    viewModel = provider.get(SessionPaymentViewModel::class.java)
    confirmPaymentSharedViewModel = provider.get(ConfirmPaymentViewModel::class.java)
    firstQuoteLoaded = true
    themeColor = ThemeColors.getThemeColor(activity as Context, args.getBoolean("isCommercialZoneSelected"))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      111 -> {
        // Cleared before the result code is checked, so the button stops loading on success, error
        // and cancel alike.
        viewModel.loading.postValue(false)
        when (resultCode) {
          Activity.RESULT_OK -> {
            // A null intent ends handling with no message.
            val dataSnapshot = data ?: return
            try {
              val paymentData = PaymentData.getFromIntent(dataSnapshot)
              // Reads paymentMethodData.tokenizationData.token from the PaymentData JSON. A
              // missing key throws JSONException and is reported as PAYMENT_FAILED.
              val gPayToken = paymentData?.toJson()?.let { paymentDataJson ->
                JSONObject(paymentDataJson).getJSONObject("paymentMethodData")
                    .getJSONObject("tokenizationData")
                    .getString("token")
              }
              gPayToken?.let { paymentSharedViewModel.updatePaymentWithGPayToken(it) }
            } catch (e: JSONException) {
              showErrorMessage(PaymentErrorType.PAYMENT_FAILED.errorString)
            }
          }
          // A cancelled Google Pay sheet reaches neither branch and shows no error.
          AutoResolveHelper.RESULT_ERROR -> {
            showErrorMessage(PaymentErrorType.PAYMENT_FAILED.errorString)
          }
        }
      }
    }
  }

  @SuppressLint("MissingPermission")
  override fun onViewBound(view: View) {
    super.onViewBound(view)
    val fromActiveSessions = args.getBoolean("KEY_FROM_ACTIVE_SESSIONS", false)
    val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
    bindToolbar(toolbar, showNavigation = true, forceClose = fromActiveSessions)
    view.findViewById<MaterialToolbar>(R.id.toolbar).navigationIcon?.setTint(themeColor)

    viewModel.submitting.reObserve(this, loadingObserver)
    // Keeps content hidden behind the progress bar until a quote or session clears submitting.
    viewModel.submitting.postValue(true)
    viewModel.loading.reObserve(this, buttonLoadingObserver)
    viewModel.quote.reObserve(this, quoteObserver)

    viewModel.loadUser(true).observe(this, {
      if (it.status != Status.SUCCESS) return@observe
      hasPaypalLinked = it.data?.paypalId != null
    })

    // Reloads only when the quote id changed. Returning with the same quote keeps the current
    // selection, while a new quote clears the old payment state.
    if (viewModel.quoteId != args.getLong("quote_id")) {
      viewModel.setQuoteId(args.getLong("quote_id"))
      paymentSharedViewModel.resetState()
    }

    view.findViewById<LoadingButton>(R.id.walletView).buttonColor = themeColor

    // Show the selected card as the payment method
    paymentSharedViewModel.loading.reObserve(this) { loading ->
      if (loading == false) return@reObserve
      // Requires selectedCard to hold a value whenever loading becomes true or null. Only an
      // explicit false skips this block.
      paymentSharedViewModel.setSelectedPaymentMethod(CardPaymentItem(paymentSharedViewModel.selectedCard.value!!))
      paymentSharedViewModel.setSelectedCard(paymentSharedViewModel.selectedCard.value!!)
      view.findViewById<PaymentSelector>(R.id.payment_selector)?.visibility = View.VISIBLE
      view.findViewById<LoadingButton>(R.id.walletView).buttonText = getStringOrEmpty(R.string.confirm_payment)
    }

    paymentSharedViewModel.selectedMethod.reObserve(this, paymentItemObserver)

    paymentSharedViewModel.errorMessage.reObserve(this, errorObserver)
    // Throttled so rapid taps open the add-payment screen once. The subscription is disposed with
    // the controller's disposables.
    disposables.addIfNotNull(view.findViewById<PaymentSelector>(R.id.payment_selector)?.throttledClicks()?.subscribe {
      val quote = viewModel.quote.value
      val acceptedPaymentMethods = quote?.let { getAcceptedPaymentMethods(it) }
      val paymentMethods = viewModel.quote.value?.let { getValidWallets(it) } ?: emptyList()
      analytics.logEvent("create_session_add_payment")
      viewModel.quote.value?.let { quoteValue ->
        mainNavigationEventHandler.showAddPayment(
            viewModel.quote.value?.let { getWalletFlags(it) } ?: emptyList(),
            router, quoteValue.zoneId, quoteValue.id, acceptedPaymentMethods,
            paymentMethods, paymentSharedViewModel.selectedMethod.value,
            false, this)
      }
    })

    view.findViewById<LoadingButton>(R.id.walletView).button?.setOnClickListener(paymentClickListener)

    // Load user location if permission has been granted
    if (LocationPermissionChecker.isGranted(activity as Context)) {
      // The MissingPermission suppression relies on this isGranted check. lastLocation can yield
      // null, which is ignored.
      fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
        location?.let { viewModel.setLocation(it) }
      }
    }

    view.findViewById<AlphaButton>(R.id.sendPostButton).setOnClickListener {
      showValidationCodeDialog(this)
    }

    viewModel.getNextState().reObserve(this, actionObserver)
    viewModel.setPostSessionFlag(args.getBoolean("zoneSmsEnabled"))
    viewModel.session.reObserve(this, sessionObserver)

    addedCardId?.let { id ->
      viewModel.getCard(id).observe(this, Observer {
        when (it.status) {
          // An ERROR resource may still carry cached card data, so both statuses try to apply it.
          // A wallet chosen earlier takes precedence.
          Status.ERROR, Status.SUCCESS -> {
            if (paymentSharedViewModel.walletInfo == null) {
              val card = it.data
              card?.let { cardValue ->
                paymentSharedViewModel.setSelectedPaymentMethod(CardPaymentItem(cardValue))
                paymentSharedViewModel.setSelectedCard(cardValue)
              }
            }
          }
          else -> {}
        }
      })
    }

    // A true value confirms once. The observer is removed before confirmPayment runs, so later
    // true posts cannot submit a second time.
    paymentSharedViewModel.buttonEnabled.reObserve(this, Observer {
      if (it == false) return@Observer
      view.findViewById<LoadingButton>(R.id.walletView).isLoading = true
      paymentSharedViewModel.buttonEnabled.removeObservers(this)
      confirmPayment(view)
    })

    viewModel.getAppSettings().load(true).observe(this, Observer {
      // On ERROR, any cached settings are used, and operatorEnabled falls back to false.
      if (it.status == Status.SUCCESS || it.status == Status.ERROR) {
        operatorEnabled = it.data?.operatorEnabled ?: false
      }
    })
  }

  override fun onViewDestroyed(view: View) {
    super.onViewDestroyed(view)
    // These observers are removed on view destruction so that binding a new view does not add
    // duplicate listeners.
    paymentSharedViewModel.selectedMethod.removeObserver(paymentItemObserver)
    paymentSharedViewModel.buttonEnabled.removeObservers(this)
    viewModel.cards.removeObservers(this)
    viewModel.session.removeObservers(this)
  }

  private val loadingObserver = Observer<Boolean> { isSubmitting ->
    view?.findViewById<ProgressBar>(R.id.loading)?.visibility =
        if (isSubmitting) View.VISIBLE else View.GONE
    view?.findViewById<LinearLayout>(R.id.payment_info)?.visibility =
        if (isSubmitting) View.INVISIBLE else View.VISIBLE
    view?.findViewById<NestedScrollView>(R.id.container)?.visibility =
        if (isSubmitting) View.INVISIBLE else View.VISIBLE
  }

  private val buttonLoadingObserver = Observer<Boolean> { isLoading ->
    view?.findViewById<LoadingButton>(R.id.walletView)?.isLoading = isLoading
  }

  private val quoteObserver = Observer<Quote> { quote ->
    view?.let { updateQuoteView(quote, it) }

    // The error_message view is hidden only when the merchant of record flag is off. Otherwise its
    // visibility is left as is.
    if (!quote.isMerchantOfRecord) {
      view?.findViewById<LinearLayout>(R.id.error_message)?.visibility = View.GONE
    }

    // When extending, payment state comes from the loaded session (see sessionObserver), not from
    // the quote, so the quote path stops here.
    if (isExtendingSession) {
      sessionId?.let { viewModel.setSessionId(it) }
      return@Observer
    }

    // On the first quote after initPayments, the payment state is built from the quote. On later
    // quotes with a method already chosen, only the spinner is cleared, so the user's selection is
    // kept.
    if (!firstQuoteLoaded && paymentSharedViewModel.selectedMethod.value != null) {
      viewModel.submitting.postValue(false)
    } else {
      firstQuoteLoaded = false
      updatePaymentState(quote = quote)
    }
  }

  private val paymentItemObserver = Observer<PaymentMethod?> { paymentItem ->
    if (viewModel.quote.value != null && viewModel.quote.value!!.isWalletOnly) {
      view?.findViewById<PaymentSelector>(R.id.payment_selector)?.visibility = View.GONE
      view?.findViewById<LoadingButton>(R.id.walletView)?.buttonText = getStringOrEmpty(R.string.confirm_parking_session)
    } else {
      view?.findViewById<PaymentSelector>(R.id.payment_selector)?.visibility = View.VISIBLE
      view?.findViewById<LoadingButton>(R.id.walletView)?.buttonText = getStringOrEmpty(R.string.confirm_payment)
    }

    if (isExtendingSession) {
      // Hide the 'caret' icon for payment selection option for extend session
      view?.findViewById<PaymentSelector>(R.id.payment_selector)?.caretVisibility = View.GONE
    }

    paymentItem?.let {
      view?.findViewById<PaymentSelector>(R.id.payment_selector)?.paymentItem = it
      updateSelectedPayment(this, it)

      // Hide the new wallet button unless multiple wallet offers are shown
      if (!args.getBoolean("showMultipleWalletOffers")) {
        view?.findViewById<View>(R.id.newWallet)?.visibility = View.GONE
      }
    }

    // Auto-confirms when the selected item already carries payment content, such as a Google Pay
    // token or non-empty text. The EmptyPaymentItem("") set at 366 and 426 has empty text, so it
    // selects the option without submitting.
    if ((paymentItem as? EmptyPaymentItem)?.text?.isNotEmpty() == true ||
        (paymentItem as? GooglePayPurchaseItem)?.purchaseData?.gPayToken?.isNotEmpty() == true ||
        (paymentItem as? WalletPaymentItem)?.text?.isNotEmpty() == true) {
      view?.let { confirmPayment(it) }
    }
  }

  private val errorObserver = Observer<Int> {
    viewModel.loading.postValue(false)
    showErrorMessage(it)
  }

  private val actionObserver = Observer<ConfirmPaymentAction> {
    when (it) {
      is DisplayAppReview -> {
        confirmPaymentSharedViewModel.updateAddedCardId(it.userId)
        confirmPaymentSharedViewModel.postSuccess(true)
      }
      is DisplaySmsPreferences -> {
        confirmPaymentSharedViewModel.updateSessionId(it.sessionId)
        confirmPaymentSharedViewModel.postSuccess(showSms = true)
      }
      else -> confirmPaymentSharedViewModel.postSuccess()
    }
    // Opened from active sessions, the whole activity closes. Otherwise this screen waits on
    // router changes.
    if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
      activity?.finish()
    } else {
      registerRouterListener()
    }
  }

  private val sessionObserver = Observer<Resource<Session>> { resource ->
    if (resource?.status == Status.SUCCESS) {
      viewModel.submitting.postValue(false)
      // Select the payment method the session was paid with
      if (resource.data?.card != null) {
        resource.data?.card?.let { card ->
          paymentSharedViewModel.setSelectedPaymentMethod(CardPaymentItem(card))
          paymentSharedViewModel.setSelectedCard(card)
        }
      } else if (resource.data?.wallet != null) {
        resource.data?.wallet?.let { wallet ->
          paymentSharedViewModel.setSelectedPaymentMethod(WalletPaymentItem(wallet))
          paymentSharedViewModel.updateWallet(wallet)
          // Refresh the wallet view for wallet-only quotes
          if (viewModel.quote.value?.isWalletOnly == true) view?.let { refreshWalletView(it) }
        }
      } else if (resource.data?.thirdParty != null) {
        // Locale.ROOT keeps the lower-casing independent of the device locale. Under a Turkish
        // locale, for example, "I" would not map to "i".
        if (resource.data?.thirdParty == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT)) {
          paymentSharedViewModel.setSelectedPaymentMethod(EmptyPaymentItem(""))
        }
      }
    }
  }

  val sessionResourceObserver = Observer<Resource<Session>> { resource ->
    when (resource?.status) {
      Status.SUCCESS -> {
        val session = resource.data
        val sensoryBranding: SensoryBrandingView? = view?.findViewById(R.id.sensoryBranding)
        if (session != null && sensoryBranding != null) {
          // Completion work runs in the branding callback, so success is posted only after the
          // Visa animation step.
          showVisaBranding(sensoryBranding, activity, session.card) {
            session.transactions?.lastOrNull()?.let {
              analytics.logTransaction(session, it)
            }

            // Only wallet-only quotes publish the session id through postSessionId. The id field
            // is still set for every quote below.
            if (viewModel.quote.value?.isWalletOnly == true) confirmPaymentSharedViewModel.postSessionId(session.id)

            confirmPaymentSharedViewModel.updateSessionId(session.id)
            confirmPaymentSharedViewModel.postSuccess()

            if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
              activity?.finish()
            } else {
              registerRouterListener()
            }
          }
        } else {
          // A successful response without a session, or without the branding view, is treated as a
          // quote error.
          showUseQuoteError()
        }
      }
      Status.ERROR -> {
        analytics.logError("extend_session_confirm_pay_error", resource)
        // A null error code counts as outside 400..499, so it shows the generic quote error.
        if (resource.error?.code in 400..499) {
          // Quote expiry is handled separately
          if (resource.message == PaymentErrorType.QUOTE_EXPIRED.errorType) {
            showQuoteExpiredError()
          } else {
            showErrorMessage(R.string.error_payment_extension_failed)
          }
        } else {
          showUseQuoteError()
        }
      }
      else -> {}
    }
  }

  /**
   * Extensions accept every payment type from all offers. New sessions use the quote's accepted
   * types only.
   */
  fun getAcceptedPaymentTypes(isExtendingSession: Boolean): List<String> {
    val acceptedPaymentTypes = if (isExtendingSession) {
      viewModel.quote.value?.let { quote -> getAllAcceptedOfferPaymentTypes(quote) } ?: emptyList()
    } else {
      viewModel.quote.value?.let { quote -> getAcceptedPaymentTypes(quote) } ?: emptyList()
    }
    return getPaymentMethodLabels(acceptedPaymentTypes)
  }

  fun onPaymentTypeSelected(selected: String, isExtendingSession: Boolean) {
    when (selected) {
      // Branches compare against localized labels, so selected must be the displayed label text.
      // With no quoteId, the Google Pay branch does nothing.
      getStringOrEmpty(R.string.google_pay) -> viewModel.quoteId?.let {
        paymentSharedViewModel.setSelectedPaymentMethod(EmptyPaymentItem(""))
        // For a new session, Google Pay is only selected here. Navigation happens only when
        // extending.
        if (isExtendingSession) mainNavigationEventHandler.showGooglePay(router, it, this)
      }
      getStringOrEmpty(R.string.credit_card) -> {
        mainNavigationEventHandler.showCreditCard(router, viewModel.quoteId,
            fromExtendSession = isExtendingSession)
      }
      getStringOrEmpty(R.string.paypal) -> {
        mainNavigationEventHandler.showPayPal(router, viewModel.quoteId,
            fromExtendSession = isExtendingSession, isFromCheckout = false)
      }
    }
  }

  fun confirmPayment(view: View) {
    val paymentSelector = view.findViewById<PaymentSelector>(R.id.payment_selector)
    if (isExtendingSession) {
      analytics.logEvent("extend_session_confirm_pay")
      // Extensions submit only wallet or empty-item text. Any other item type sends null text with
      // its type.
      sessionId?.let { sessionId ->
        viewModel.quote.value?.let { quote ->
          val paymentText = when (paymentSelector.paymentItem) {
            is WalletPaymentItem -> (paymentSelector.paymentItem as? WalletPaymentItem)?.text
            is EmptyPaymentItem -> (paymentSelector.paymentItem as? EmptyPaymentItem)?.text
            else -> null
          }
          submitPayment(sessionId, quote, paymentSelector.paymentItem?.type, paymentText)
        }
      }
    } else {
      viewModel.quote.value?.let { quote ->
        // Nothing to pay, so no payment item is required
        if (quote.paymentOptions?.firstOrNull()?.total == 0f) {
          startParking(paymentSelector.paymentItem)
        } else if (paymentSelector.paymentItem == null) {
          analytics.logEvent("create_session_confirm_payment_required")
          // If resources are unavailable, the notification is created with empty text.
          enqueueNotifications(AppNotification.create(resources?.getString(R.string.error_payment_type_required) ?:
              ""))
        } else {
          startParking(paymentSelector.paymentItem)
        }
      }
    }
  }

  /**
   * Maps server error text to a string resource. errorType values must match the server message
   * exactly, as at 402.
   */
  enum class PaymentErrorType(val errorType: String, val errorString: Int) {
    AUTO_RECHARGE("Auto recharge disabled", R.string.error_payment_auto_recharge_disabled),
    CARD_DECLINED("Card declined", R.string.error_payment_card_declined),
    DUPLICATE_TRANSACTION("Duplicate transaction", R.string.error_payment_duplicate_transaction),
    INVALID_CARD_ADDRESS("Invalid card address", R.string.error_payment_invalid_card_address),
    INVALID_EXPIRATION_DATE("Invalid card expiration date", R.string.error_payment_invalid_card_expiration_date),
    INVALID_CARD_NUMBER("Invalid card number", R.string.error_payment_invalid_card_number),
    INVALID_CARD_TYPE("Invalid card type", R.string.error_payment_invalid_card_type),
    QUOTE_EXPIRED("Quote Expired", R.string.error_payment_quote_expired),
    REPARK_LOCKOUT("Repark lockout", R.string.error_payment_repark_lockout),
    PAYMENT_FAILED("", R.string.error_payment_failed);
  }

  companion object
}
