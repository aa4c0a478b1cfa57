/*
 * Runs the profile screen, which doubles as an onboarding step when the
 * SETUP_PROFILE_SCREEN_DURING_ONBOARDING argument is true. onAttach reads that argument, adjusts
 * headers, subscribes LiveData observers on AccountViewModel and TermsViewModel, and wires click,
 * key and text listeners. User updates flow through onUserChanged into bindPhoneUser or
 * bindEmailUser, which lock whichever field the account was created with. Saving goes submitForm →
 * background E.164 normalization → validateEmailAndSubmit on the UI thread → updateContact, whose
 * result reaches onProfileSaved for navigation. currentCountryISO, viewModel.refreshPending and
 * termsViewModel.documents are state written by one callback and read by another.
 */
package app.account2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.adapter.makeGrayscale
import analytics.AnalyticsTracker
import app.dialog.DialogBuilder
import app.login.country.CountrySelectController
import app.navigation.MainNavigationEventHandler
import app.error.ErrorMessages
import app.messages.MessageBanner
import app.navigation.LoginNavigator
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.screens.WebViewController
import app.screens.withHorizontalTransition
import app.sessions.ui.addIfNotNull
import app.sessions.ui.textOrNull
import app.sessions.ui.throttledClicks
import app.currency.CurrencyFormatter
import app.flags.FlagUtils
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject
import kotlin.concurrent.thread
import legal.TermsViewModel

/**
 * Implements CountrySelectedListener so the picker opened in onCountryClick can report back
 * through onCountrySelected; helpers such as setupToolbar, hideKeyboard, disposables and
 * showErrorMessage are not declared here and come from the supertype or extensions.
 */
class ProfileController : BasePaymentController, CountrySelectController.CountrySelectedListener {
    /**
     * Source of the user, loading and error LiveData and of the save, delete and logout calls; as
     * a lateinit it must be injected before onAttach, which reads it first.
     */
    @Inject
    lateinit var viewModel: AccountViewModel
    /**
     * Holds the terms documents that the privacy link searches; it is only loaded and observed
     * during onboarding.
     */
    @Inject
    lateinit var termsViewModel: TermsViewModel
    /**
     * Used for the country picker, the fallback privacy HTML page and the return to the start
     * screen on logout.
     */
    @Inject
    lateinit var mainNavigationHandler: MainNavigationEventHandler
    /**
     * Used only from onProfileSaved during onboarding to pick the next step.
     */
    @Inject
    lateinit var onBoardingNavigationEventHandler: LoginNavigator

    /**
     * Seeded in onAttach from the preferred language and replaced in onCountrySelected;
     * onCountryClick reads it, so it must be set before any click is bound, which onAttach
     * guarantees by assigning it before bindActions.
     */
    private lateinit var currentCountryISO: String

    /**
     * Remembers the watcher added by bindActions so a later attach can remove it first; without
     * this each attach would stack another watcher on the same input.
     */
    private var phoneTextWatcher: TextWatcher? = null

    /**
     * Observers are kept as fields so every attach hands the same instances to reObserve instead
     * of creating new ones.
     */
    private val userObserver = Observer<User?> { user: User? ->
        onUserChanged(user)
    }

    /**
     * Drives the save button spinner from the view model's loading flag.
     */
    private val loadingObserver = Observer<kotlin.Boolean> { loading: kotlin.Boolean ->
        setSaveButtonLoading(
            loading
        )
    }

    /**
     * Attached in updateContact to the LiveData returned by each updateUser call.
     */
    private val profileSavedObserver =
        Observer<kotlin.Boolean?> { saved: kotlin.Boolean? ->
            onProfileSaved(
                saved
            )
        }
    /**
     * Routes account errors to onProfileError, which ignores null.
     */
    private val errorObserver =
        Observer<AccountViewModel.AccountError?> { accountError: AccountViewModel.AccountError? ->
            onProfileError(
                accountError
            )
        }
    /**
     * Only registered during onboarding; copies loaded documents into termsViewModel.documents.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> { calloutListResource ->
        onTermsLoaded(calloutListResource)
    }
    /**
     * Only registered during onboarding; its result decides where onProfileSaved navigates.
     */
    private val cardsObserver = Observer<Resource<List<Card>>> { calloutListResource ->
        onCardsResource(calloutListResource)
    }

    constructor() : super()

    /**
     * newInstance uses this constructor, so args carries the onboarding flag that most methods
     * below branch on.
     */
    constructor(args: Bundle) : super(args)

    /**
     * Order matters here: the toolbar is set up, currentCountryISO is seeded from the preferred
     * language, and only then are observers and click handlers bound, so no callback can read an
     * unset country.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar: MaterialToolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar(
            toolbar,
            true
        )

        // start with the preferred language
        currentCountryISO = viewModel.getPreferredLanguage()

        // Title, visibility and save button text are set from the argument before any user data
        // arrives.
        setupOnboardingHeader(view)
        // observe the view model
        viewModel.user.reObserve(
            this,
            userObserver
        )
        // Loading and error observers are registered on every attach, in both modes.
        viewModel.loading.reObserve(
            this,
            loadingObserver
        )
        viewModel.errorType.reObserve(
            this,
            errorObserver
        )

        // onboarding only
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            // grey out the flag
            view.findViewById<View>(ViewIds.phoneNumberContainer)
                ?.findViewById<ImageView>(ViewIds.countryButtonImage)?.makeGrayscale()

            // flag for the user's country
            val countryFlag: Drawable? =
                FlagUtils.getFlag(activity as Context, viewModel.userIso)
            // During onboarding the greyed flag shows viewModel.userIso rather than the picker's
            // current country.
            view.findViewById<ImageView>(ViewIds.countryButtonImage)?.setImageDrawable(countryFlag)
            // load terms and conditions
            termsViewModel.addDefaultDocuments(view)
            // addDefaultDocuments runs before the observer is attached; onTermsLoaded then fills
            // the list that the privacy link searches.
            termsViewModel.documentsLiveData.reObserve(
                this,
                termsObserver
            )
            // The cards result sets viewModel.refreshPending, which onProfileSaved later reads to
            // choose the next onboarding screen.
            viewModel.getCards().reObserve(this, cardsObserver)
        }
        // bind views
        bindActions(view)

        // Runs last, after bindActions, tying the phone and country labels to the phone input.
        view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput).bindFocusLabels(
            view.findViewById(ViewIds.phoneNumberLabel),
            view.findViewById(ViewIds.countryLabel)
        )
    }

    /**
     * During onboarding the title becomes set_up_profile, the save info block and remove button
     * are hidden, the required and terms texts are shown, and the save button reads add_payment;
     * otherwise only the title changes and the layout's defaults stay.
     */
    private fun setupOnboardingHeader(view: View) {
        val duringOnboarding = args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)
        // add onboarding text if necessary
        if (duringOnboarding) {
            view.findViewById<TextView>(ViewIds.titleText).text = activity?.getString(R.string.set_up_profile)
            // hide headers, delete button
            view.findViewById<LinearLayout>(ViewIds.saveInfo).visibility = View.GONE
            view.findViewById<AlphaButton>(ViewIds.removeAccountButton).visibility = View.GONE

            // setup terms
            view.findViewById<TextView>(ViewIds.profileInfoRequiredText).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.profileInfoText).visibility = View.VISIBLE

            // the save button leads to adding a payment
            view.findViewById<AlphaButton>(ViewIds.removeAccountButton).visibility = View.GONE
            view.findViewById<LoadingButton>(ViewIds.saveButton).button?.setText(R.string.add_payment)
        } else {
            view.findViewById<TextView>(ViewIds.titleText).text = activity?.getString(R.string.profile)
        }
    }

    /**
     * For email accounts: the email field is disabled and unfocusable, the email appears as its
     * hint, and the stored phone number is shown in national form. Returns at once if the view is
     * gone.
     */
    private fun bindEmailUser(user: User) {
        val view = view ?: return

        // deselected caption style on the email field
        TextViewCompat.setTextAppearance(
            view.findViewById<TextInputEditText>(ViewIds.emailInput),
            R.style.CustomDeselectedCaptions
        )

        // set phone number
        user.phone?.let { phoneNumber ->
            if (phoneNumber.isNotEmpty()) {
                // Parsing runs on a worker thread. Separators are stripped and "US" is the default
                // region, which only applies when the number lacks a leading +; for example "+1
                // (914) 555-0100" becomes "+19145550100" and its national number 9145550100. On a
                // parse failure the thread returns and the field stays empty.
                thread {
                    // national part of the stored number
                    val nationalNumber: String = try {
                        PhoneNumberUtil.getInstance()
                            .parse(PhoneNumberUtils.stripSeparators(phoneNumber), "US")
                            .nationalNumber.toString()
                    } catch (e: NumberParseException) {
                        return@thread
                    }

                    // display in the edit text
                    activity?.runOnUiThread {
                        // setText must run on the UI thread; if the activity is gone by then,
                        // nothing is shown.
                        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
                            ?.setText(nationalNumber)
                    }
                }
            }
        }

        // clear focus when the email layout gets it
        view.findViewById<TextInputLayout>(ViewIds.emailInputLayout)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        // The focus listener clears focus whenever the layout gets it, and the inner edit text is
        // disabled, so the email cannot be edited.
        view.findViewById<TextInputLayout>(ViewIds.emailInputLayout)
            ?.findViewById<TextInputEditText>(ViewIds.emailInput)?.setEnabled(false)
        // disable editing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setFocusable with an int constant needs API 26 (O); older devices fall back to
            // turning off focus in touch mode.
            view.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            view.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.setFocusableInTouchMode(false)
        }
        // move focus from the last name to the country selector
        view.findViewById<TextInputEditText>(ViewIds.lastNameInput)
            ?.setNextFocusForwardId(R.id.selectCountryButton)
        // email as hint
        view.findViewById<EditText>(R.id.emailAddressEditText)?.hint = user.email
    }

    /**
     * For phone accounts: the phone input and country picker are locked, the stored number becomes
     * the custom hint, and the flag and input iso are taken from viewModel.userIso. Returns at
     * once if the view is gone.
     */
    private fun bindPhoneUser(user: User) {
        val view = view ?: return

        // set help text for phone field
        TextViewCompat.setTextAppearance(
            view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput),
            R.style.CustomDeselectedCaptions
        )

        // grey out the flag
        view.findViewById<View>(ViewIds.phoneNumberContainer)?.findViewById<ImageView>(ViewIds.countryButtonImage)
            ?.makeGrayscale()

        // disable editing on phone field and remove country selection feature
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same API 26 split as in bindEmailUser; below O only the flag image and the input
            // lose touch-mode focus.
            view.findViewById<View>(ViewIds.phoneNumberContainer)?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            view.findViewById<View>(ViewIds.phoneNumberContainer)?.findViewById<ImageView>(ViewIds.countryButtonImage)
                ?.setFocusableInTouchMode(false)
            view.findViewById<View>(ViewIds.phoneNumberContainer)?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
                ?.setFocusableInTouchMode(false)
        }
        // focus change listeners to remove focus from the text boxes
        view.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        // Each focusable part clears focus on any focus change, so none of them can hold focus.
        view.findViewById<PhoneNumberEditText?>(ViewIds.phoneNumberInput)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        view.findViewById<ImageView?>(ViewIds.countryButtonImage)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        // The click subscription from bindActions stays in place; turning off clickability is what
        // keeps the picker from opening for phone accounts.
        view.findViewById<LinearLayout?>(ViewIds.selectCountryButton)?.setClickable(false)
        view.findViewById<LinearLayout?>(ViewIds.selectCountryButton)?.setFocusable(false)
        view.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)
            ?.findViewById<PhoneNumberEditText?>(ViewIds.phoneNumberInput)?.setEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            view.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)?.setFocusableInTouchMode(false)
        }
        // set number as placeholder text
        view.findViewById<PhoneNumberEditText?>(ViewIds.phoneNumberInput)
            ?.customHint = user.phone
        // set correct flag on phone number component
        val countryFlag: Drawable? =
            FlagUtils.getFlag(activity as Context, viewModel.userIso)
        view.findViewById<ImageView?>(ViewIds.countryButtonImage)?.setImageDrawable(countryFlag)
        // Setting iso on the input keeps its formatting in step with the flag just shown.
        view.findViewById<PhoneNumberEditText?>(ViewIds.phoneNumberInput)
            ?.iso = viewModel.userIso
    }

    /**
     * Click streams are throttled and their subscriptions go into disposables; addIfNotNull
     * tolerates a save button whose inner button is null.
     */
    private fun bindActions(view: View) {
        // save click
        this.disposables.addIfNotNull(
            view.findViewById<LoadingButton>(ViewIds.saveButton).button?.let { saveButton -> saveButton.throttledClicks() }
                ?.subscribe { o: Unit -> this.onSaveClick(o) }
        )
        // delete account click
        this.disposables.addIfNotNull(
            view.findViewById<AlphaButton>(ViewIds.removeAccountButton).throttledClicks()
                .subscribe { o: Unit -> this.onDeleteClick(o) }
        )
        // country click
        this.disposables.addIfNotNull(
            view.findViewById<LinearLayout>(ViewIds.selectCountryButton).throttledClicks()
                .subscribe { o: Unit -> this.onCountryClick(o) }
        )
        // phone text change
        val phoneInput = view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
        // Drops the watcher from a previous attach before adding a new one, so only one is active.
        phoneTextWatcher?.let { watcher -> phoneInput.removeTextChangedListener(watcher) }
        phoneInput.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: kotlin.Int,
                    before: kotlin.Int,
                    count: kotlin.Int
                ) {
                    // Any edit clears the phone error set by validateForm or by an INVALID_INPUT
                    // response.
                    this@ProfileController.clearPhoneError()
                }

                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: kotlin.Int,
                    count: kotlin.Int,
                    after: kotlin.Int
                ) {}
            }.also { watcher -> phoneTextWatcher = watcher })

        // Both email and phone inputs share these two listeners: IME Done or an Enter key release
        // each call submitForm.
        val editorActionListener = TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            onEditorActionDone(
                textView,
                actionId,
                keyEvent
            )
        }
        val enterKeyListener = View.OnKeyListener { keyView, keyCode, keyEvent ->
            onEnterKey(
                keyView,
                keyCode,
                keyEvent
            )
        }
        view.findViewById<TextInputEditText>(ViewIds.emailInput).setOnEditorActionListener(
            editorActionListener
        )
        view.findViewById<TextInputEditText>(ViewIds.emailInput).setOnKeyListener(
            enterKeyListener
        )

        view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
            .setOnEditorActionListener(
                editorActionListener
            )
        view.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
            .setOnKeyListener(
                enterKeyListener
            )
        // The terms text gets clickable links only during onboarding; LinkMovementMethod is needed
        // for the clickable span to react to taps.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            // bind terms
            view.findViewById<TextView>(ViewIds.profileInfoText).setMovementMethod(
                LinkMovementMethod.getInstance()
            )

            val messageString: String =
                view.findViewById<TextView>(ViewIds.profileInfoText).getText().toString()
            // Falls back to an empty string when resources are unavailable.
            val privacyString = resources?.getString(R.string.privacy_policy) ?: ""
            // The lambda is the action for the privacy_policy part of the message and runs at tap
            // time, so it sees whatever documents onTermsLoaded has stored by then.
            val messageSpanned = CurrencyFormatter.makeClickable(messageString,
                privacyString
            ) {
                // Matches on the exact type string; if none matches, or its content is null or
                // empty, the bundled HTML page is shown instead of a WebViewController.
                val privacy: TermsAndConditions? =
                    termsViewModel.documents.find { document ->
                        document.type == "Privacy Policy"
                    }
                val privacyPolicy = privacy?.content

                if (privacyPolicy == null || privacyPolicy.isEmpty()) {
                    mainNavigationHandler.showHtmlPage(router, "privacy.html")
                } else {
                    router.pushController(
                        RouterTransaction.with(
                            WebViewController.newInstance(privacyPolicy)
                        ).withHorizontalTransition()
                    )
                }
            }
            view.findViewById<TextView>(ViewIds.profileInfoText).setText(messageSpanned)
        }
    }

    /**
     * Reports the viewName field, which holds "profile".
     */
    override val screenName: String
        get() = viewName

    /**
     * A null iso is ignored. Otherwise the iso is cached so the next picker opens on it, and the
     * flag and the phone input's iso are updated to match.
     */
    override fun onCountrySelected(iso: String?) {
        if (iso != null) {
            // cache value for the next time
            this.currentCountryISO = iso
            val countryFlag: Drawable? =
                FlagUtils.getFlag(
                    activity as Context,
                    iso
                )
            view?.findViewById<ImageView?>(ViewIds.countryButtonImage)
                ?.setImageDrawable(countryFlag)
            view?.findViewById<PhoneNumberEditText?>(ViewIds.phoneNumberInput)
                ?.iso = iso
        }
    }

    /**
     * Implement to customize the view
     *
     * @param inflater  the inflater that must be used to inflate the view
     * @param container that contain the created view
     *
     * @return the inflated view
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because the returned view is attached by the caller, not by the
        // inflater.
        return inflater.inflate(
            R.layout.view_profile, container,
            false
        )
    }

    /**
     * During onboarding going back logs the user out
     */
    override fun goBack() {
        // During onboarding there is no earlier profile to return to, so back ends the session
        // through logout.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            logout()
        } else {
            super.goBack()
        }
    }


    /**
     * The keyboard is hidden after super.onDestroy so it does not stay open over the next screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    override fun initPayments() {
        super.initPayments()
        // The screen is tracked only after the base payment setup has run.
        AnalyticsTracker.track(this)
    }

    /**
     * The profile menu and its sign-out item exist only outside onboarding, with the sign-out icon
     * tinted in the error color when it has one; the click listener is set in both modes.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)

        if (!args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            toolbar.inflateMenu(R.menu.menu_profile)
            val item: MenuItem = toolbar.getMenu().findItem(R.id.action_sign_out)
            val sinoutIcon = item.getIcon()
            if (sinoutIcon != null) {
                // set colors for icons
                val errorColor = ContextCompat.getColor(activity as Context, R.color.error)

                sinoutIcon.setTint(errorColor)
            }
        }

        toolbar.setOnMenuItemClickListener { menuItem -> onToolbarMenuItem(menuItem) }
    }

    /**
     * Restores the four fields under the same keys that onSaveInstanceState writes; missing keys
     * are skipped and nothing happens without a view. The fields are filled before super runs.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        view?.let {
            savedInstanceState.getString("FIRST_NAME")?.let { firstName ->
                it.findViewById<TextInputEditText>(ViewIds.firstNameInput).setText(firstName)
            }
            savedInstanceState.getString("LAST_NAME")?.let { lastName ->
                it.findViewById<TextInputEditText>(ViewIds.lastNameInput).setText(lastName)
            }
            savedInstanceState.getString("PHONE_NUMBER")?.let { phone ->
                it.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
                    .setText(phone)
            }

            savedInstanceState.getString("EMAIL_ADDRESS")?.let { email ->
                it.findViewById<TextInputEditText>(ViewIds.emailInput).setText(email)
            }
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Nothing is saved when the view is null; otherwise all four fields are stored, even when
     * empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        view?.let {
            val firstName: String =
                it.findViewById<TextInputEditText>(ViewIds.firstNameInput).getText().toString()
            val lastName: String =
                it.findViewById<TextInputEditText>(ViewIds.lastNameInput).getText().toString()
            val phone: String =
                it.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput).getText()
                    .toString()
            val email: String =
                it.findViewById<TextInputEditText>(ViewIds.emailInput)
                    .getText().toString()

            with(outState) {
                putString("FIRST_NAME", firstName)
                putString("LAST_NAME", lastName)
                putString("PHONE_NUMBER", phone)
                putString("EMAIL_ADDRESS", email)
            }
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Only a SUCCESS with non-null data changes refreshPending: two cards give true and an empty
     * list gives false. Loading and error results leave the previous value.
     */
    private fun onCardsResource(cardsResource: Resource<List<Card>>) {
        when (cardsResource.status) {
            Status.SUCCESS -> {
                cardsResource.data?.let { cards ->
                    viewModel.refreshPending = cards.isNotEmpty()
                }
            }

            else -> {}
        }
    }

    /**
     * A null or empty list keeps the documents already held, so the privacy link keeps its last
     * known content.
     */
    private fun onTermsLoaded(calloutListResource: Resource<List<TermsAndConditions>>) {
        calloutListResource.data?.let { termsConditions ->
            if (termsConditions.isNotEmpty()) termsViewModel.documents = termsConditions.toMutableList()
        }
    }

    /**
     * Returning true consumes the action so the keyboard does not also process Done.
     */
    private fun onEditorActionDone(view: TextView?, actionid: kotlin.Int, keyEvent: KeyEvent?): kotlin.Boolean {
        return if (actionid == EditorInfo.IME_ACTION_DONE) {
            submitForm()
            true
        } else {
            false
        }
    }

    /**
     * Only the key release submits, so one Enter press, which sends both down and up, triggers a
     * single save.
     */
    private fun onEnterKey(view: View?, keyCode: kotlin.Int, keyEvent: KeyEvent): kotlin.Boolean {
        var handled = false

        if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
            submitForm()
            handled = true
        }

        return handled
    }

    /**
     * Anything other than sign-out is passed to super.onOptionsItemSelected, and its result is
     * returned.
     */
    private fun onToolbarMenuItem(item: MenuItem): kotlin.Boolean {
        var handled = false
        if (item.itemId == R.id.action_sign_out) {
            showSignOutDialog()
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    private fun onSaveClick(unit: Unit) {
        submitForm()
    }

    private fun onDeleteClick(unit: Unit) {
        showDeleteAccountDialog()
    }

    private fun onCountryClick(unit: Unit) {
        // The picker opens on the cached country and reports back through onCountrySelected.
        mainNavigationHandler.showCountrySelect(router, this, currentCountryISO)
    }

    /**
     * Null and false are ignored. A true value shows a banner and hides the keyboard; during
     * onboarding it then moves on with showWithTarget when refreshPending is true (cards exist)
     * and otherwise shows the sign-in options. Outside onboarding the screen stays.
     */
    private fun onProfileSaved(saved: kotlin.Boolean?) {
        if (saved != true) return

        activity?.let {
            MessageBanner(it)
                .message(
                    ErrorMessages.fromText(
                        it.resources.getString(R.string.profile_saved)
                    )
                )
                .show()
            hideKeyboard()

            if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                if (viewModel.refreshPending) {
                    onBoardingNavigationEventHandler.showWithTarget(router, this, false)
                } else {
                    onBoardingNavigationEventHandler.showSignInOptions(router)
                }
            }
        }
    }

    /**
     * SPLIT_ACCOUNT_ERROR shows the server error and then logs out, SERVER_ERROR only shows it,
     * INVALID_INPUT adds the invalid-phone message under the phone field, and any other value is
     * ignored.
     */
    private fun onProfileError(profileError: AccountViewModel.AccountError?) {
        if (profileError == null) {
            return
        }

        when (profileError) {
            AccountViewModel.AccountError.SPLIT_ACCOUNT_ERROR -> {
                showServerError()
                logout()
            }

            AccountViewModel.AccountError.SERVER_ERROR -> showServerError()
            AccountViewModel.AccountError.INVALID_INPUT -> {
                showErrorMessage(R.string.invalid_inputs)
                val message = resources?.getString(R.string.invalid_phone_number) ?: ""
                view?.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)?.error = message
            }

            else -> {}
        }
    }

    /**
     * Validation is skipped outside onboarding, so the form is then submitted as typed. Nothing is
     * submitted if the phone input is not found.
     */
    private fun submitForm() {
        // validation only happens during onboarding
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING) && !validateForm()) {
            return
        }
        view?.findViewById<PhoneNumberEditText?>(R.id.phoneNumberEditText)
            ?.fetchFormattedNumber { phoneNumberString: String? ->
                thread {
                    val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

                    val normalizedNumber: String? = try {
                        // parse as a US number and format it as E.164
                        val parsedPhoneNumber =
                            phoneNumberUtil.parse(phoneNumberString, "US")
                        phoneNumberUtil.format(parsedPhoneNumber,
                            PhoneNumberUtil.PhoneNumberFormat.E164
                        )
                    } catch (e: NumberParseException) {
                        null
                    }

                    // Control returns to the UI thread because validateEmailAndSubmit reads views.
                    activity?.runOnUiThread {
                        validateEmailAndSubmit(normalizedNumber)
                    }
                }
            }
    }

    /**
     * An empty email passes as well as a valid one; only non-empty invalid text blocks the save
     * with an error message.
     */
    private fun validateEmailAndSubmit(phone: String?) {
        val emailValue =
            view?.findViewById<EditText?>(R.id.emailAddressEditText)?.getText()?.textOrNull() ?: ""

        if (CurrencyFormatter.isValidEmail(emailValue) ||
            emailValue.isEmpty()
        ) {
            updateContact(phone, emailValue)
        } else {
            showErrorMessage(R.string.error_invalid_email_address)
        }
    }

    /**
     * All four errors are cleared first, then every field is checked without stopping at the first
     * failure, so each missing field shows its own message. Whitespace-only names and emails count
     * as blank. With no view the result is true.
     */
    private fun validateForm(): kotlin.Boolean {
        var isValid = true
        // reset errors
        with(view) {
            if (this != null) {
                findViewById<TextInputLayout>(ViewIds.firstNameInputLayout)
                    .setError(null)
                findViewById<TextInputLayout>(ViewIds.lastNameInputLayout)
                    .setError(null)
                findViewById<TextInputLayout>(ViewIds.phoneNumberInputLayout)
                    .setError(null)
                findViewById<TextInputLayout>(ViewIds.emailInputLayout)
                    .setError(null)
            }
        }

        view?.let {
            // name first
            if (it.findViewById<TextInputEditText>(ViewIds.firstNameInput).getText()?.isBlank() == true) {
                isValid = false
                it.findViewById<TextInputLayout>(ViewIds.firstNameInputLayout)
                    .setError(getString(R.string.first_name_required))
            }

            // last name
            if (it.findViewById<TextInputEditText>(ViewIds.lastNameInput).getText()?.isBlank() == true) {
                isValid = false
                it.findViewById<TextInputLayout>(ViewIds.lastNameInputLayout)
                    .setError(getString(R.string.last_name_required))
            }

            // phone
            val phone: PhoneNumberEditText =
                it.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberInput)
            // hasNoNumber decides the phone check, not the raw text.
            if (phone.hasNoNumber()) {
                isValid = false
                it.findViewById<TextInputLayout>(ViewIds.phoneNumberInputLayout)
                    .setError(getString(R.string.phone_number_required))
            }

            // email
            if (it.findViewById<TextInputEditText>(ViewIds.emailInput).getText()?.isBlank() == true) {
                isValid = false
                it.findViewById<TextInputLayout>(ViewIds.emailInputLayout)
                    .setError(getString(R.string.email_address_required))
            }
        }
        return isValid
    }

    private fun clearPhoneError() {
        // Also called from the phone watcher on each keystroke.
        view?.findViewById<TextInputLayout?>(ViewIds.phoneNumberInputLayout)?.setError(null)
    }

    /** Show log out dialog  */
    private fun showSignOutDialog() {
        // No dialog is shown without an activity.
        val context = activity ?: return

        val text = getString(R.string.signout_dialog_title)
        val message = getString(R.string.signout_dialog_content)

        DialogBuilder(context)
            .setTitle(text)
            .setMessage(message)
            .setNegativeButton(R.string.cancel,
                { dialog: DialogInterface, which: kotlin.Int ->
                    cancelSignOutDialog(
                        dialog,
                        which
                    )
                })
            .setPositiveButton(R.string.button_text_sign_out,
                { dialog: DialogInterface, which: kotlin.Int ->
                    confirmSignOut(
                        dialog,
                        which
                    )
                })
            .show()
    }

    private fun cancelSignOutDialog(dialog: DialogInterface, which: kotlin.Int) {
        // Cancel only closes the dialog; confirmSignOut dismisses it and then logs out.
        dialog.cancel()
    }

    private fun confirmSignOut(dialog: DialogInterface, which: kotlin.Int) {
        dialog.dismiss()
        logout()
    }


    /** Delete account dialog  */
    private fun showDeleteAccountDialog() {
        // The delete dialog title embeds app_name through a format string.
        val activity = activity ?: return

        val appName = getString(R.string.app_name)
        val text: String = activity.getResources()
            .getString(R.string.delete_account_approve_text, appName)
        val message = getString(R.string.delete_account_action_description)

        DialogBuilder(activity)
            .setTitle(text)
            .setMessage(message)
            .setNegativeButton(R.string.cancel,
                { dialog: DialogInterface, which: kotlin.Int ->
                    cancelDeleteDialog(
                        dialog,
                        which
                    )
                })
            .setPositiveButton(R.string.dialog_button_text_delete_account,
                { dialog: DialogInterface, which: kotlin.Int ->
                    confirmDeleteAccount(
                        dialog,
                        which
                    )
                })
            .show()
    }

    private fun cancelDeleteDialog(dialog: DialogInterface, which: kotlin.Int) {
        // Cancel leaves the account as it is; confirmDeleteAccount dismisses the dialog and then
        // starts the delete.
        dialog.cancel()
    }

    private fun confirmDeleteAccount(dialog: DialogInterface, which: kotlin.Int) {
        dialog.dismiss()
        deleteAccount()
    }

    private fun deleteAccount() {
        // Each call observes a fresh LiveData with observe rather than reObserve.
        viewModel.deleteAccount().observe(this) { resource ->
            this@ProfileController.onDeleteAccountResult(
                resource
            )
        }
    }

    /**
     * LOADING and ERROR toggle the save button spinner, ERROR also shows a message, and SUCCESS
     * logs out. A null resource does nothing.
     */
    private fun onDeleteAccountResult(profileResource: Resource<*>?) {
        when (profileResource?.status) {
            Status.SUCCESS -> logout()

            Status.ERROR -> {
                view?.findViewById<LoadingButton?>(ViewIds.saveButton)?.isLoading = false
                showErrorMessage(R.string.delete_account_error)
            }

            Status.LOADING -> view?.findViewById<LoadingButton?>(ViewIds.saveButton)?.isLoading = true
            null -> {}
            else -> {}
        }
    }

    private fun logout() {
        // The view model is cleared first, then the activity is sent to the start screen; with no
        // activity only the first step runs.
        viewModel.logout()

        // navigate away from the profile
        activity?.let(mainNavigationHandler::navigateToStart)
    }

    private fun setSaveButtonLoading(loading: kotlin.Boolean?) {
        val profileView = view ?: return
        // A null loading value is treated as not loading.
        profileView.findViewById<LoadingButton?>(R.id.saveProfileButton)
            ?.isLoading = loading == true
    }

    /**
     * Update the user contact info
     */
    private fun updateContact(phone: String?, email: String?) {
        // Names are read with textOrNull; phone and email come from validateEmailAndSubmit. The
        // returned LiveData is observed with profileSavedObserver, so the result arrives in
        // onProfileSaved.
        val firstName = view?.findViewById<EditText?>(R.id.firstNameEditText)
            ?.getText()?.textOrNull()

        val lastName = view?.findViewById<EditText?>(R.id.lastNameEditText)
            ?.getText()?.textOrNull()

        viewModel.updateUser(
            UserService.UserUpdates(
                firstName, lastName, phone, email
            )
        ).reObserve(
            this,
            profileSavedObserver
        )
    }

    /**
     * Bind the user data to the view
     */
    private fun onUserChanged(user: User?) {
        // A null user, or one without a userType, is ignored.
        if (user == null) {
            return
        }

        val userType = user.userType ?: return

        with(view) {
            // Binding runs only when args is empty or the onboarding flag is true; a bundle
            // holding the flag as false skips it.
            if (args.isEmpty() || args.getBoolean(
                    SETUP_PROFILE_SCREEN_DURING_ONBOARDING
                )
            ) {
                when (userType) {
                    UserType.PHONE -> {
                        bindPhoneUser(user)
                    }

                    UserType.EMAIL -> {
                        bindEmailUser(user)
                    }

                    else -> {}
                }

                // bindPhoneUser and bindEmailUser check the view themselves; the field filling
                // below needs a non-null view.
                if (this == null) {
                    return
                }

                this.findViewById<EditText?>(R.id.firstNameEditText)
                    ?.setText(user.firstName)
                this.findViewById<EditText?>(R.id.lastNameEditText)?.setText(user.lastName)
                this.findViewById<EditText?>(R.id.emailAddressEditText)
                    ?.setText(user.email)

                // set user Id
                val activity = activity
                // The user id is converted to text and put into the user_id format string.
                val textString = activity?.getString(R.string.user_id, user.id.toString())
                findViewById<TextView?>(R.id.userIdLabel)
                    ?.setText(textString)

                // set version number
                val versionString = activity?.getString(R.string.version_name, "9.2.17")
                // The version label is filled from a fixed literal passed to the version_name
                // format string.
                findViewById<TextView?>(R.id.versionNameLabel)
                    ?.setText(versionString)
            }
        }
    }

    /** Screen name  */
    private var viewName: String = "profile"

    /**
     * Holds the argument key that newInstance writes and the rest of the class reads.
     */
    companion object {
        /** Argument key: the profile is set up as an onboarding step  */
        private const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING: String = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"

        /**
         * The only place the onboarding flag is put into args; both true and false produce a
         * non-empty bundle.
         */
        fun newInstance(duringOnboarding: kotlin.Boolean): ProfileController {
            val viewArgs = Bundle()
            viewArgs.putBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING, duringOnboarding)

            return ProfileController(viewArgs)
        }
    }
}
