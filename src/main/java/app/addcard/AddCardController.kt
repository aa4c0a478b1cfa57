/*
 * Runs a screen where the user adds a new payment card, or edits and deletes an existing one.
 * Arguments built by create() decide the mode: an ID of 0 means add, and anything else loads that
 * card for editing. The Save button, the nickname keyboard action and the Enter key all call
 * submitCard. submitCard checks the fields with validateInputs, then either updates the card or,
 * when adding, makes sure a card key is stored before saveCard runs. A successful save shows Visa
 * branding and then calls onCardResult, which returns the card, raises the shared list flag, or
 * navigates. The lateinit view models are assigned only in initPayments, so every path that uses
 * them depends on it having run.
 */
package app.addcard

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import account.AccountStore
import app.checkout.SelectedPaymentSharedViewModel
import app.di.Injector
import app.navigation.LoginNavigator
import app.navigation.MainNavigationEventHandler
import app.payment.checkout.GPayFlagViewModel
import app.payment.checkout.formatExpiry
import app.payment.checkout.icon
import app.payment.checkout.isInvalidExpiry
import app.payment2.BasePaymentController
import app.sessions.ui.applyForegroundColor
import app.sessions.ui.hideKeyboard
import app.sessions.ui.showVisaBranding
import app.sessions.ui.textOrNull
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkwhiteplains.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.CreditCardEditText
import io.parking.core.ui.widgets.payment.ExpirationEditText
import javax.inject.Inject

/**
 * Reads every option from the Bundle it was built with. A missing long reads as 0 and a missing
 * boolean as false, so absent arguments fall back to add mode with no quote.
 */
class AddCardController(args: Bundle) : BasePaymentController(args) {

    override val screenName = "account_card"

    companion object Factory {

        /**
         * Packs the options into the Bundle keys that the rest of the class reads. quoteId and id
         * are written only when non-null, so create(id = 7) gives edit mode for card 7 and
         * create() gives add mode.
         */
        fun create(
            quoteId: Long? = null,
            fromPurchaseWallet: Boolean = false,
            fromCardList: Boolean = false,
            id: Long? = null,
            setupProfileScreenDuringOnboarding: Boolean = false,
            isWalletOnly: Boolean = false
        ): AddCardController {
            val args = Bundle().apply {
                putBoolean("FROM_PURCHASE_WALLET", fromPurchaseWallet)
                putBoolean("FROM_CARD_LIST", fromCardList)
                quoteId?.let { putLong("QUOTE_ID", it) }
                id?.let { putLong("ID", it) }
                putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileScreenDuringOnboarding)
                putBoolean("IS_WALLET_ONLY", isWalletOnly)
            }
            return AddCardController(args)
        }
    }

    /**
     * Null means no quote was passed; a stored 0 is also turned into null in onViewCreated.
     * navigateAfterSave reads this value to choose its destination.
     */
    private var quoteId: Long? = null

    @Inject
    lateinit var viewModel: AddCardViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    @Inject
    lateinit var onBoardingNavigationEventHandler: LoginNavigator

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_card, container, false)
    }

    /**
     * Both are scoped to the activity, so screens hosted by the same activity share them; both are
     * assigned in initPayments.
     */
    private lateinit var cardListSharedViewModel: GPayFlagViewModel
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    /**
     * Sets the title and mode from the arguments, starts the card load when editing, and wires the
     * three submit triggers and the loading and error observers.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        initToolbar(toolbar)
        val id = args.getLong("ID")
        val isOnboarding = args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")
        // During onboarding, a label naming the app explains that payment info is required.
        if (isOnboarding) {
            val label: TextView = view.findViewById(R.id.paymentInfoRequiredText)
            label.text = resources?.getString(
                R.string.payment_info_required,
                getStringOrEmpty(R.string.app_name)
            )
            label.visibility = View.VISIBLE
        }
        // An ID of 0, including a missing ID, is add mode: the stored-card row is hidden and the
        // number field stays visible.
        if (id == 0L) {
            viewModel.setEditing(false)
            view.findViewById<View>(R.id.cardName).visibility = View.GONE
            val title: TextView = view.findViewById(R.id.fullscreen_toolbar_title)
            title.text = activity?.getString(R.string.add_payment)
        } else {
            view.findViewById<TextView>(R.id.fullscreen_toolbar_title).text = activity?.getString(R.string.edit_payment)
            // When editing, the CVV is masked and locked, because updateCard takes no CVV and
            // validateInputs skips the CVV check in update mode.
            view.findViewById<TextInputEditText>(R.id.add_card_cvv).setText("***")
            view.findViewById<TextInputEditText>(R.id.add_card_cvv).setEnabled(false)
            // The observer is registered before loadCard runs, so it sees every state of that
            // load.
            viewModel.cardData().observe(this, Observer { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        resource.data?.let { bindCard(it, view) }
                        view.findViewById<ProgressBar>(R.id.loadingCircle).visibility = View.GONE
                        view.findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        // A 404 means the card no longer exists, so the user is told it was
                        // deleted and registerRouterListener is called.
                        if (resource.error?.code == 404) {
                            val message = R.string.error_card_deleted
                            showErrorMessage(message)
                            registerRouterListener()

                        } else {
                            // For any other error, card data that the resource still carries is
                            // shown; only with no data at all does the server error appear.
                            resource.data?.let {
                                bindCard(it, view)
                            } ?: run {
                                showServerError()
                                registerRouterListener()
                            }
                        }
                    }
                    Status.LOADING -> {
                        view.findViewById<View>(R.id.scrollView).visibility = View.INVISIBLE
                        view.findViewById<ProgressBar>(R.id.loadingCircle).visibility = View.VISIBLE
                    }
                    else -> {}
                }

            })
            viewModel.loadCard(id)
        }

        // This is one of three ways to submit, along with the keyboard Next action and the Enter
        // key below.
        view.findViewById<LoadingButton>(R.id.loading_button).button?.setOnClickListener {
            submitCard()
        }
        // The argument is read twice; a value of 0 becomes null, the same value create() leaves
        // when no quote is given.
        quoteId = if (args.getLong("QUOTE_ID") == 0L) null else args.getLong("QUOTE_ID")

        view.findViewById<TextInputEditText>(R.id.nicknameEditText).setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The nickname is the last field, so the keyboard's Next action submits instead of
                // moving focus.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitCard()
                    return true;
                }
                return false
            }
        })

        view.findViewById<TextInputEditText>(R.id.nicknameEditText).setOnKeyListener(object : View.OnKeyListener{
            /** Submits the card when the Enter key is released */
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    submitCard()
                    return true
                }
                return false
            }
        })
        // The observers are properties, so the same instances are passed to reObserve each time
        // the view is rebuilt.
        viewModel.loading.reObserve(this, loadingObserver)
        viewModel.errorCode().reObserve(this, errorObserver)
    }

    /**
     * Drives the spinner on the Save button; a null value counts as not loading.
     */
    private val loadingObserver = Observer<Boolean> { isLoading ->
        view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(isLoading ?: false)
    }

    /**
     * Every code first clears loading. Only the codes listed get a message: for example, 409 shows
     * the already-added text, and 418 shows nothing.
     */
    private val errorObserver = Observer<Int> { code ->
        viewModel.loading.postValue(false)
        when(code) {
            in 500..599 -> showErrorMessage(R.string.error_update_card_details)
            409 -> showErrorMessage(R.string.card_already_added_error)
            404, 400 -> showErrorMessage(R.string.invalid_card)
            403 -> showErrorMessage(R.string.error_network)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideKeyboard()
    }

    /**
     * Injects the fields first, because the shared models need the injected viewModelFactory.
     * Either lookup throws if there is no activity.
     */
    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
        cardListSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(GPayFlagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    /**
     * The red, upper-case Delete action is added only when editing a card outside onboarding;
     * other menu items go to the default handler.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        val id = args.getLong("ID")
        val isSetupScreenDuringOnboarding = args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")
        if (id != 0L && !isSetupScreenDuringOnboarding) {
            toolbar.inflateMenu(R.menu.menu_edit_card)
            val deleteText = getStringOrEmpty(R.string.delete).uppercase()
            val spannable = SpannableString(deleteText)
            spannable.applyForegroundColor(activity as Context, R.color.error)
            toolbar.menu.findItem(R.id.action_delete_card).title = spannable
            toolbar.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_delete_card) {
                    deleteCard(id)
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
        }
    }

    /**
     * Clears the four field errors so that each check in validateInputs starts from a clean state.
     */
    private fun clearFieldErrors() {
        view?.findViewById<TextInputLayout>(R.id.cardInputLayout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.add_card_expiration_layout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.zip_code_layout)?.error = null
        view?.findViewById<TextInputLayout>(R.id.add_card_cvv_layout)?.error = null
    }

    /**
     * Each call starts a new addCard LiveData and observes it with this controller as the
     * lifecycle owner.
     */
    private fun saveCard(cardNumber: String, cvv: String, expMonth: Int, expYear: Int, postalCode: String, nickname: String?, cardKey: String?) {
        viewModel.addCard(cardNumber, cvv, expMonth, expYear, postalCode, nickname, cardKey).observe(this, Observer { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    // onCardResult runs only when the branding view finishes and calls back; if
                    // that view is missing, the callback is never reached.
                    view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)?.showVisaBranding(activity, resource.data) {
                        onCardResult(resource)
                    }
                }
                Status.ERROR -> {
                    view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(false)
                    // Unlike errorObserver, this mapping has no 403 case. Any unlisted code just
                    // stops the spinner.
                    when (resource.error?.code) {
                        in 500..599 -> showErrorMessage(R.string.error_update_card_details)
                        409 -> showErrorMessage(R.string.card_already_added_error)
                        404, 400 -> showErrorMessage(R.string.invalid_card)
                    }
                }
                // While the request is in progress, the button spins and the keyboard is hidden
                // from the nickname field.
                Status.LOADING -> {
                    view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(true)
                    activity?.run {
                        view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.hideKeyboard(
                            this
                        )
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * The checks run in priority order: select mode returns the card. Otherwise, outside the
     * wallet and onboarding flows, the list flag is raised. Only the wallet or onboarding flows
     * navigate.
     */
    private fun onCardResult(resource: Resource<Card>) {
        if (viewModel.isSelectMode()) {
            viewModel.cardResult().value = resource.data
        } else if (!args.getBoolean("FROM_PURCHASE_WALLET") && !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            cardListSharedViewModel.flag.value = true
        } else {
            navigateAfterSave(resource)
        }
        // This is called whatever branch ran above.
        registerRouterListener()
    }

    /**
     * Logs the delete event, then follows the delete request. It shares the spinner and keyboard
     * handling used for saving, but every error shows the generic server message.
     */
    fun deleteCard(id: Long) {
        analytics.logEvent("account_edit_card_delete")
        viewModel.deleteCard(id).observe(this, Observer { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    // The list below refreshes, as after a save.
                    cardListSharedViewModel.flag.value = true
                    registerRouterListener()
                }
                Status.ERROR -> {
                    view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(false)
                    showServerError()
                }
                Status.LOADING -> {
                    view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(true)
                    activity?.run {
                        view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.hideKeyboard(
                            this
                        )
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * Returns quietly if validation fails or the expiry text does not split into exactly two parts
     * on "/".
     */
    fun submitCard() {
        if (!validateInputs()) {
            return
        }
        analytics.logEvent("account_add_card_save")

        val extractExp = view?.findViewById<ExpirationEditText>(R.id.add_card_expiration)?.text

        // For example, the text "12/27" splits into ["12","27"], which gives month 12 and year 27
        // below.
        val extractedValue = extractExp.toString().split("/")

        if (extractedValue.count() != 2)
            return

        val cardNumber = view?.findViewById<CreditCardEditText>(R.id.add_card_number)?.text.toString()
        val month = extractedValue[0].toInt()
        val year = extractedValue[1].toInt()
        val postalCode = view?.findViewById<TextInputEditText>(R.id.zip_code)?.text.toString()
        // Nickname text is passed through textOrNull and stays nullable, unlike the postal code,
        // which is always a string.
        val nickname = view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.text?.textOrNull()
        // An update sends only expiry, postal code and nickname; the number and CVV are used only
        // when adding.
        val update = viewModel.isUpdate()
        if (update) {
            viewModel.updateCard(month, year, postalCode, nickname).observe(this, Observer { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)?.showVisaBranding(activity, resource.data) {
                            onCardResult(resource)
                        }
                    }
                    Status.ERROR -> {
                        view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(false)
                        when (resource.error?.code) {
                            in 500..599 -> showErrorMessage(R.string.error_update_card_details)
                            409 -> showErrorMessage(R.string.card_already_added_error)
                            404, 400 -> showErrorMessage(R.string.invalid_card)
                        }
                    }
                    Status.LOADING -> {
                        view?.findViewById<LoadingButton>(R.id.loading_button)?.setLoading(true)
                        activity?.run {
                            view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.hideKeyboard(
                                this
                            )
                        }
                    }
                    else -> {}
                }
            })
        } else {
            // validateInputs has already limited this to 3–4 digits when adding. It stays text, so
            // a leading zero is kept.
            val cvv = view?.findViewById<TextInputEditText>(R.id.add_card_cvv)?.text.toString()
            // A card key stored through AccountStore in sharedPreferences is reused; otherwise one
            // is fetched first.
            val existingKey = AccountStore(sharedPreferences).getCardKey()
            if (existingKey.isNullOrEmpty()) {
                // No stored card key yet: fetch one and store it before saving the card
                viewModel.loading.postValue(true)
                viewModel.fetchCardKey()
                // A null key is stored as "", which still counts as empty, so the next submit
                // fetches again. saveCard still receives the raw, possibly null, key.
                viewModel.cardKey().observe(this, Observer { cardKey ->
                    viewModel.loading.postValue(false)
                    AccountStore(sharedPreferences).saveCardKey(cardKey ?: "")
                    saveCard(cardNumber, cvv, month, year, postalCode, nickname, cardKey)
                })
            } else {
                saveCard(cardNumber, cvv, month, year, postalCode, nickname, existingKey)
            }
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show their
     * errors at once.
     */
    fun validateInputs(): Boolean {
        var success = true
        clearFieldErrors()

        val chipId = view?.findViewById<CreditCardEditText>(R.id.add_card_number)?.text.toString()
        // The number is checked only when adding, and any value under 10 characters is rejected.
        if (!viewModel.isUpdate() && chipId.length < 10) {
            view?.findViewById<TextInputLayout>(R.id.cardInputLayout)?.error = activity?.getString(R.string.error_invalid_card_number)
            success = false
        }
        val expiration = view?.findViewById<ExpirationEditText>(R.id.add_card_expiration)?.text.toString()
        if (expiration.isEmpty()) {
            view?.findViewById<TextInputLayout>(R.id.add_card_expiration_layout)?.error = activity?.getString(R.string.error_expiration_required)
            success = false
        } else if (isInvalidExpiry(expiration)) {
            view?.findViewById<TextInputLayout>(R.id.add_card_expiration_layout)?.error = activity?.getString(R.string.error_invalid_date)
            success = false
        }

        // The postal code must be non-empty, at most 7 characters, at most 6 without spaces, and
        // only letters, digits and spaces. For example, "K1A 0B1" passes, while "SW1A 1AA" has 8
        // characters and fails.
        val zipPattern = "^[a-zA-Z0-9 ]*\$"
        val zip: String? = view?.findViewById<TextInputEditText>(R.id.zip_code)?.text?.toString()

        // If the field is not found, zip is null, every test is false, and the postal code passes.
        if (zip?.isEmpty() == true || (zip?.length ?: 0 > 7) || zip?.replace(" ","")?.length ?: 0 > 6 || zip?.matches(Regex(zipPattern)) == false) {
            view?.findViewById<TextInputLayout>(R.id.zip_code_layout)?.error = activity?.getString(R.string.error_invalid_zip)
            success = false
        }
        if (!viewModel.isUpdate()) {
            // When adding, the CVV must be 3 or 4 digits: "12" and "12a" fail, while "123" and
            // "0123" pass.
            if(view?.findViewById<TextInputEditText>(R.id.add_card_cvv)?.text.isNullOrEmpty()
                || view?.findViewById<TextInputEditText>(R.id.add_card_cvv)?.text?.let { TextUtils.isDigitsOnly(it) } == false
                || view?.findViewById<TextInputEditText>(R.id.add_card_cvv)?.text?.length?: 0 > 4 || view?.findViewById<TextInputEditText>(R.id.add_card_cvv)?.text?.length?: 0 < 3){
                view?.findViewById<TextInputLayout>(R.id.add_card_cvv_layout)?.error = activity?.getString(R.string.error_invalid_cvv)
                success = false
            }
        }
        return success
    }

    /**
     * Replaces the number input with the icon and last digits. An expired card is flagged on the
     * expiry field but can still be edited and saved.
     */
    private fun bindCard(card: Card, view: View) {
        view.findViewById<TextView>(R.id.cardName).setCompoundDrawablesWithIntrinsicBounds(icon(card, activity as Context), null, null, null)
        view.findViewById<TextView>(R.id.cardName).text = "*${card.tail}"
        view.findViewById<TextInputLayout>(R.id.cardInputLayout).visibility = View.GONE
        view.findViewById<TextInputEditText>(R.id.nicknameEditText).setText(card.name)
        view.findViewById<TextInputEditText>(R.id.zip_code).setText(card.postalCode)
        view.findViewById<ExpirationEditText>(R.id.add_card_expiration).setText(formatExpiry(card))
        if (card.isExpired()) {
            view.findViewById<TextInputLayout>(R.id.add_card_expiration_layout).error = activity?.getString(R.string.expired_card)
        }
    }

    /**
     * Stores the saved card as the selection before choosing a route. The card list, onboarding
     * and wallet-only flags are checked in that order, so the first flag that is true wins.
     */
    private fun navigateAfterSave(resource: Resource<Card>) {
        resource.data?.let {
            paymentSharedViewModel.setSelectedCard(it)
        }
        if (args.getBoolean("FROM_CARD_LIST")) {
            paymentSharedViewModel.setLoading(true)
        } else if(args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            onBoardingNavigationEventHandler.showWithTarget(router, this, true)
        } else if (args.getBoolean("IS_WALLET_ONLY")) {
            // In the wallet-only flow, a quote leads to wallet payment; without one, the shared
            // model is only set to loading.
            quoteId.let {
                if (it != null) {
                    mainNavigationEventHandler.showWalletPayment(router, it, this, true, true)
                } else {
                    paymentSharedViewModel.setLoading(true)
                }
            }
        } else {
            // In any other flow, a quote opens the payment options for it; without one, the shared
            // model is set to loading.
            quoteId.let {
                if (it != null) {
                    mainNavigationEventHandler.showPaymentOptions(router, it, this, true, true)
                } else {
                    paymentSharedViewModel.setLoading(true)
                }
            }
        }
    }
}
