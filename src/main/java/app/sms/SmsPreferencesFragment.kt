/*
 * Shows a screen where the user edits an SMS phone number and two switches, one for receipts and
 * one for reminders, then saves them. SmsViewModel sends SmsEvent values through its state
 * LiveData, and handleSmsEvent routes each one to field binding, error messages, the progress bar
 * or closing. Confirm reads the phone field and both switches into SmsNewSettings and passes them
 * to the view model. Country changes come through a shared view model scoped to the activity.
 * onCreate registers that observer. onViewCreated wires the views before it subscribes to state,
 * so bound events find the views already in place.
 */
package app.sms

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.adapter.makeGrayscale
import analytics.AnalyticsTracker
import app.login.country.CountrySelectFragment
import app.login.country.CountrySelectedSharedViewModel
import app.payment2.BaseToolbarController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import app.sessions.ui.throttledClicks
import app.flags.FlagUtils
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.user.UserType
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject

class SmsPreferencesFragment
    : BaseToolbarController() {
  // Shared with the activity, so a country picked in CountrySelectFragment's flow can reach this
  // screen; onCreate throws instead of leaving it null.
  private var sessionModel: CountrySelectedSharedViewModel? = null
  private val screenName5 = "account_SMS_settings"

  override val screenName
    get() = screenName5

  private var sessionArgs: SmsRestoredState? = null

  // Kept as a field so stopObservingViewModel can remove this exact instance.
  private val stateObserver = Observer<SmsEvent> { handleSmsEvent(it) }
  // Receives a country ISO, not a phone number. Nulls are dropped here, so only an empty string
  // reaches applyIso's fallback to the stored country.
  private val phoneObserver = Observer<String> { phone ->
    if (phone != null) {
      applyIso(phone)
    }
  }

  // It must be injected before onCreate runs, because onCreate calls it; until then, any access
  // throws.
  @Inject internal lateinit var viewModel: SmsViewModel

  // A UI state and a restored state both fill the fields. Progress, errors and Close map to view
  // actions. Any other subclass, or null, falls through to the else branch and does nothing.
  private fun handleSmsEvent(event: SmsEvent?) {
    when (event){
      is SmsUiState ->{
        event?.apply {
          bindPreferences(this)
        }
      }
    is RestoredSmsState ->{
      event?.apply {
        bindPhoneUser(this)
      }
    }
    is PhoneNumRequiredError -> showErrorMessage(R.string.sms_mobile_num_required_error)
    is NetworkError -> showServerError()
    is ShowProgress -> showProgress()
    is HideProgress -> hideProgress()
    is Close -> dismissSmsFragment()
    else -> {
      //do nothing
    }
  }
  }


  // Paints the main layout white; it does nothing once the fragment is detached.
  private fun applyDefaultBackground() {
    activity?.let {
      getMainLayout()?.setBackgroundColor(ContextCompat.getColor(it, R.color.white))
    }
  }

  // INVISIBLE rather than GONE, so the button keeps its layout space.
  private fun hideClearButton() {
    getClearButton()?.setOnClickListener(null)
    getClearButton()?.visibility = View.INVISIBLE
  }

  private fun getCountryFlag(): ImageView? = view?.findViewById(ViewIds.countryButtonImage)

  private fun getPhoneNumberEditText(): PhoneNumberEditText? =
      view?.findViewById(ViewIds.phoneNumberEditText)

  private fun getSwitchReceipts(): SwitchCompat? = view?.findViewById(ViewIds.swReceipts)

  private fun getSwitchReminders(): SwitchCompat? = view?.findViewById(ViewIds.swReminders)

  private fun getMainLayout(): View? = view?.findViewById(ViewIds.mainLayout)

  private fun getClearButton(): ImageView? = view?.findViewById(ViewIds.btnClear)

  private fun getProgress(): ProgressBar? = view?.findViewById(ViewIds.progressBar)

  // Finds this screen only by the tag "SMS_PREFERENCES_FRAGMENT". If it was added under another
  // tag, nothing is removed and the state observer stays attached.
  private fun dismissSmsFragment() {
    val manager = activity?.supportFragmentManager
    val smsFragment = activity?.supportFragmentManager?.findFragmentByTag("SMS_PREFERENCES_FRAGMENT")
    if (manager != null && smsFragment != null) {
      val transaction = manager.beginTransaction()
      transaction.remove(smsFragment)
      transaction.commit()
      // Stops state delivery at once, rather than waiting for the view lifecycle to end.
      stopObservingViewModel()
    }
  }

  // Assumes the layout holds clickableFrame; if the view is missing, the call on a null view
  // throws.
  private fun disableFrameClick(view: View) {
    view.findViewById<FrameLayout>(ViewIds.clickableFrame).setOnClickListener(null)
  }

  // A phone-type user gets a locked country field. An empty or null ISO falls back to the stored
  // country.
  private fun bindPhoneUser(f: RestoredSmsState) {
    if (f.userType == UserType.PHONE) {
      lockCountryField()
    }
    applyIso(f.countryIso)
    setPhoneText(f.phone)
  }

  // Setting isChecked fires the listeners from attachSwitchListeners whenever the value changes,
  // so binding also sends on/off analytics events.
  private fun bindPreferences(f: SmsUiState) {
    if (f.userType == UserType.PHONE) {
      lockCountryField()
    }
    applyIso(f.userIso)
    setPhoneText(f.mobileNationalNumber)
    getSwitchReceipts()?.isChecked = f.isSmsReceiptsEnabled
    getSwitchReminders()?.isChecked = f.isSmsRemindersEnabled
  }

  // Used as the fallback whenever no ISO is known.
  private fun resetCountry() {
    val storedIso = viewModel.getStoredCountryIso()
      setIsoAndFlag(storedIso)
  }

  // Makes the country picker and phone field read-only. Both are greyed. Focus is removed, using
  // setFocusable(int) on API 26 and above and focusable-in-touch-mode below it. Any focus they
  // still gain is cleared again. The clear button is hidden, the field is disabled and its hint is
  // blanked.
  private fun lockCountryField(){
      view?.let { v ->
      // case where restored user has phone user type
      TextViewCompat.setTextAppearance(v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText), R.style.CustomDeselectedCaptions)
      v.findViewById<ImageView>(ViewIds.countryButtonImage)?.let {imageView ->  imageView.makeGrayscale() }
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        v.findViewById<LinearLayout>(ViewIds.countryLayout)?.setFocusable(View.NOT_FOCUSABLE)
        v.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.setFocusable(View.NOT_FOCUSABLE)
      } else {
        v.findViewById<LinearLayout>(ViewIds.countryLayout)?.findViewById<ImageView>(ViewIds.countryButtonImage)?.isFocusableInTouchMode = false
        v.findViewById<LinearLayout>(ViewIds.countryLayout)?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.isFocusableInTouchMode = false
      }
      // clearFocus on the root drops focus from whichever child just took it.
      v.findViewById<LinearLayout>(ViewIds.countryLayout)?.setOnFocusChangeListener { _, _ ->
        v.clearFocus()
      }
      v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.setOnFocusChangeListener{ _, _ ->
        v.clearFocus()
      }
      v.findViewById<ImageView>(ViewIds.countryButtonImage)?.setOnFocusChangeListener{ _, _ ->
        v.clearFocus()
      }
      v.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.isClickable = false
      v.findViewById<LinearLayout>(ViewIds.selectCountryLayout)?.isFocusable = false
      hideClearButton()
      v.findViewById<LinearLayout>(ViewIds.countryLayout)
          ?.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.isEnabled = false
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        v.findViewById<LinearLayout>(ViewIds.countryLayout)?.setFocusable(View.NOT_FOCUSABLE)
      } else {
        v.findViewById<LinearLayout>(ViewIds.countryLayout)?.isFocusableInTouchMode = false
      }
        v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)?.customHint = ""
      }
  }

  // An empty value clears the existing text; any other value replaces it.
  private fun setPhoneText(s: String) {
    if (s.isEmpty()) {
      getPhoneNumberEditText()?.text?.clear()
    } else {
      getPhoneNumberEditText()?.setText(s)
    }
  }


  // Both null and "" use the view model's stored ISO; any other string is applied as given.
  private fun applyIso(s: String?){
    if(s.isNullOrEmpty()){
      resetCountry()
    }else{
      setIsoAndFlag(s)
    }
  }

  // The confirm click captures these views once, so it reads their values at the moment of the
  // click.
  private fun setupConfirm(v: View) {
    val editTextPhone = v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText)
    val btnClear = v.findViewById<ImageView>(ViewIds.btnClear)
    setupPhoneField(editTextPhone)
    setupClearButton(btnClear, editTextPhone)
    setupConfirmClick(
        v.findViewById<Button>(ViewIds.btnConfirm),
        v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText),
        v.findViewById<SwitchCompat>(ViewIds.swReceipts),
        v.findViewById<SwitchCompat>(ViewIds.swReminders))
  }

  // The stored country is applied first; bind events that arrive after observeViewModel may
  // replace it. Switch listeners are attached last.
  private fun setupViews(v: View) {
    resetCountry()
    disableFrameClick(v)
    setupCountryPicker(v)
    setupConfirm(v)
    setupCancel(v.findViewById<Button>(ViewIds.btnCancel))
    attachSwitchListeners()
  }

  // Makes the main layout transparent once the phone field holds text.
  private fun clearBackgroundColor() {
    if (activity != null) {
      getMainLayout()?.setBackgroundColor(Color.TRANSPARENT)
    }
  }

  private fun showProgress() {
    getProgress()?.visibility = View.VISIBLE
  }

  private fun hideProgress() {
    getProgress()?.visibility = View.INVISIBLE
  }

  // Bound to viewLifecycleOwner, so it is removed when the view is destroyed. It may only be
  // called once the view exists.
  private fun observeViewModel() {
    viewModel.state.observe(this.viewLifecycleOwner, stateObserver)
  }

  private fun stopObservingViewModel() {
    viewModel.state.removeObserver(stateObserver)
  }

  // Needs an attached activity; the cast fails if activity is null. Neither step runs when the
  // view is gone, because a safe call skips its arguments too.
  private fun setIsoAndFlag(s: String) {
    getPhoneNumberEditText()?.iso = s
    getCountryFlag()?.setImageDrawable(FlagUtils.loadFlag(activity as Context, s))
  }

  // Each toggle sends one analytics event named for the switch and its new state.
  private fun attachSwitchListeners() {
    getSwitchReceipts()
        ?.setOnCheckedChangeListener { _, isOn -> if(isOn){
          AnalyticsTracker.track(analytics, "account_SMS_receipts_on")
        } else {
          AnalyticsTracker.track(analytics, "account_SMS_receipts_off")

        } }
    getSwitchReminders()
        ?.setOnCheckedChangeListener { _, isOn ->if(isOn){
          AnalyticsTracker.track(analytics, "account_SMS_reminders_on")
        } else {
          AnalyticsTracker.track(analytics, "account_SMS_reminders_off")

        } }
  }

  private fun setupClearButton(btnClear: ImageView, phone: PhoneNumberEditText) {
    btnClear.setOnClickListener { phone.text?.clear() }
  }

  // The switch states are read when the click happens, not when it is set up.
  private fun setupConfirmClick(
      btnConfirm: View,
      phone: PhoneNumberEditText,
      swReceipts: SwitchCompat,
      swReminders: SwitchCompat) {
    btnConfirm.setOnClickListener { saveSettings(phone, swReceipts, swReminders) }
  }

  // Clicks are throttled, and the subscription is held in disposables.
  private fun setupCancel(btnCancel: View) {
    disposables.addIfNotNull(btnCancel.throttledClicks().subscribe { dismissSmsFragment() })
  }

  // Opens the country picker with the current ISO. It is stacked in activeSessionFragmentContainer
  // and added to the back stack, so Back returns here. The picked ISO comes back through
  // phoneObserver.
  private fun setupCountryPicker(v: View) {
    disposables.addIfNotNull(v.findViewById<LinearLayout>(ViewIds.selectCountryLayout)
        .throttledClicks()
        .subscribe {
          activity?.supportFragmentManager?.let { fm ->
            val countrySelect =
                CountrySelectFragment.newInstance(v.findViewById<PhoneNumberEditText>(ViewIds.phoneNumberEditText).iso)

            val transaction = fm.beginTransaction()
            transaction.add(R.id.activeSessionFragmentContainer, countrySelect, "COUNTRY_SELECTED_FRAGMENT")
            transaction.addToBackStack(null)
            transaction.commit()
          }
        })
  }

  // The background is white while the field is blank or only whitespace, and transparent once it
  // holds text. Focusing or tapping the field calls setSoftInputResize.
  private fun setupPhoneField(phone: PhoneNumberEditText) {
    phone.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null || s.isBlank()) applyDefaultBackground() else clearBackgroundColor()
      }
    })
    phone.onFocusChangeListener =
        View.OnFocusChangeListener { _, hasFocus ->
          if (hasFocus) {
            setSoftInputResize()
          }
        }
    phone.setOnClickListener {
      setSoftInputResize()
    }
  }

  // Chains two callbacks: the number with its code is read first, then the national number. The
  // settings are built only inside the inner callback. A null national number throws at the !!.
  // The full number is prePreFix followed by phoneWithCode.
  private fun saveSettings(
      phone: PhoneNumberEditText, swReceipts: SwitchCompat, swReminders: SwitchCompat) {
    phone.fetchFormattedNumber{ phoneWithCode ->
      phone.deliverText { phoneNational ->
          val newSettings =
                  SmsNewSettings(
                          phoneNational!!,
                          "${phone.prePreFix}$phoneWithCode",
                          swReceipts.isChecked,
                          swReminders.isChecked)
          viewModel.saveSettings(newSettings)
        }
    }
  }

  // A missing KEY_SESSION_ID makes getLong return 0, which is then passed as the user id.
  override fun onCreate(savedViewState: Bundle?) {
    super.onCreate(savedViewState)
    arguments?.let {args ->
      args.let {
        viewModel.setUserId(args.getLong("KEY_SESSION_ID"))
      }
    }
    viewModel.setRestoredState(sessionArgs)
    sessionModel =
        activity?.let { ViewModelProvider(it).get(CountrySelectedSharedViewModel::class.java) }
            ?: throw Exception("Invalid Activity")

    // Observed with the fragment's lifecycle, not the view's. Updates that arrive before the view
    // exists find null views and change nothing.
    sessionModel!!.selectedCountryLiveData.observe(this, phoneObserver)
  }

  // attachToRoot is false because the fragment manager adds the view to the container.
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
    inflater.inflate(
            R.layout.view_sms_preferences, container, false)


  // Saves the ISO, or "" if there is none, along with the current phone text, under
  // KEY_COUNTRY_ISO and KEY_PHONE.
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    val countryIso: String = getPhoneNumberEditText()?.iso?:""
    val phoneText: String = getPhoneNumberEditText()?.text.toString()
    outState.putString("KEY_COUNTRY_ISO", countryIso)
    outState.putString("KEY_PHONE", phoneText)
  }

  // The views must be wired before observeViewModel, so the first state event has views to bind
  // to.
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews(view)
    observeViewModel()
    setSoftInputResize()
  }

  fun clearViews() {

  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViews()
  }

  companion object {
    /**
     * Stores the session id under KEY_SESSION_ID, which onCreate reads back as the user id.
     */
    fun newInstance(sessionId: Long): SmsPreferencesFragment{
      val fragment = SmsPreferencesFragment()
      val args = Bundle()
       args.putLong("KEY_SESSION_ID", sessionId)
      fragment.arguments = args
      return fragment
    }
   }

}
