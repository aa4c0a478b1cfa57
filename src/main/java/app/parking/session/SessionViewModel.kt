/*
 * Gathers a parking session, the user, settings and the results of receipt, stop, validation and
 * email requests into one observable ViewState. Each public request method puts a new Event on a
 * private trigger. switchMap turns that trigger into the matching repository LiveData, and the
 * mediator hands every result to a handler. The handler passes the current state and an action to
 * the reducer, then stores and posts the state it returns. Receipts, stop parking and validation
 * read the session id from the stored state, so they do nothing until requestSession has produced
 * a session with an id.
 */
package app.parking.session

import android.content.Context
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import app.preferences.AppSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository
import app.util.Event
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService.StopResponse
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService.UserUpdates
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class SessionViewModel(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val quoteRepository: QuoteRepository,
    @Suppress("unused")
    private val walletRepository: WalletRepository,
    private val settingsRepo: SettingsRepository,
    private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil
) : ViewModel() {

    data class ViewState(
        val session: Event<Resource<Session>>? = null,
        val user: Event<Resource<User>>? = null,
        val receiptRequest: Event<Resource<Any>>? = null,
        val extensionRequest: Event<Resource<Wallet>>? = null,
        val stopParkingRequest: Event<Resource<StopResponse>>? = null,
        val addValidationRequest: Event<Resource<Session>>? = null,
        val updateEmailRequest: Event<Resource<UserUpdates>>? = null,
        val resourcesEnabled: Boolean? = null,
        val isSingleZone: Boolean = false,
        val inAppLinksEnabled: Boolean = false,
        val locationPhrase: String? = null
    )

    data class ValidationRequest(
        val sessionId: Long,
        val validationCode: String
    )

    /**
     * This is the only LiveData handed out; every source added in init feeds it.
     */
    private val viewStateLive = MediatorLiveData<ViewState>()
    /**
     * postValue delivers asynchronously, so this field holds the latest state right away and each
     * reduction builds on the previous one.
     */
    private var viewState = ViewState()
    private val reducer = AppReducer()
    /**
     * A new value on a trigger makes switchMap drop the previous repository LiveData and observe
     * the one for the new request.
     */
    private val sessionIdTrigger = MutableLiveData<Event<Long>>()
    private val userReloadTrigger = MutableLiveData<Event<Unit>>()
    private val receiptTrigger = MutableLiveData<Event<Long>>()
    private val stopParkingTrigger = MutableLiveData<Event<Long>>()
    private val validationTrigger = MutableLiveData<Event<ValidationRequest>>()
    private val emailTrigger = MutableLiveData<Event<String>>()

    init {
        viewStateLive.apply {
            addSource(settingsRepo.getSettings(true), this@SessionViewModel::onSettingsLoaded)

            // If the event holds no id, the lambda returns null and switchMap observes no new
            // source, so no session result follows.
            addSource(sessionIdTrigger.switchMap { event ->
                event.peekContent()?.let { sessionRepository.get(it) }
            }, this@SessionViewModel::onSessionLoaded)

            addSource(receiptTrigger.switchMap { event ->
                event.peekContent()?.let { sessionRepository.sendReceipts(it) }
            }, this@SessionViewModel::onReceiptsSent)

            // A missing or non-positive session id yields an immediate error result
            addSource(stopParkingTrigger.switchMap { event ->
                val sid = event.peekContent()
                if (sid != null && sid > 0L) sessionRepository.stopParking(sid) else {
                    // Sending the failure through a LiveData lets onStopParkingResult and the
                    // reducer handle it like any other stop result; for example, an id of 0 gives
                    // an ERROR resource here.
                    MutableLiveData<Resource<StopResponse>>().apply {
                        postValue(Resource(Status.ERROR, null, null, Resource.Error(500)))
                    }
                }
            }, this@SessionViewModel::onStopParkingResult)

            addSource(validationTrigger.switchMap { event ->
                event.peekContent()?.let {
                    quoteRepository.addValidationCodeToActiveSession(it.sessionId, it.validationCode)
                }
            }, this@SessionViewModel::onValidationResult)

            // The event's content is ignored, so each new Event, even one wrapping Unit, starts a
            // fresh load.
            addSource(userReloadTrigger.switchMap {
                userRepository.load()
            }, this@SessionViewModel::onUserLoaded)

            addSource(emailTrigger.switchMap { event ->
                event.peekContent()?.let {
                    // Only the email is set, so this update carries just the new address.
                    val updates = UserUpdates(
                        email = it
                    )

                    userRepository.update(updates)
                }
            }, this@SessionViewModel::onEmailUpdated)
        }
    }

    /**
     * The field is written before posting so callers reading viewState right after see the new
     * state.
     */
    private fun setViewState(state: ViewState) {
        viewState = state
        viewStateLive.postValue(state)
    }

    private fun onSettingsLoaded(resource: Resource<AppSettings>) {
        // LOADING emissions and results without data are dropped, so settings reach the reducer
        // only once data arrives.
        if (resource.status != Status.LOADING) {
            resource.data?.let {
                setViewState(reducer.reduce(viewState, AppReducer.AppAction.AppSettingsAction(it)))
            }
        }
    }

    /**
     * Unlike settings, every status, including LOADING and ERROR, is passed on to the reducer.
     */
    private fun onSessionLoaded(resource: Resource<Session>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.SessionLoadAction(resource)))
    }

    private fun onReceiptsSent(resource: Resource<Any>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.ReceiptRequestAction(resource)))
    }

    private fun onStopParkingResult(resource: Resource<StopResponse>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.StopParkingAction(resource)))
    }

    private fun onValidationResult(resource: Resource<Session>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.ValidationRequestAction(resource)))
    }

    private fun onUserLoaded(resource: Resource<User>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.LoadUserAction(resource)))
    }

    private fun onEmailUpdated(resource: Resource<UserUpdates>) {
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.UpdateEmailAction(resource)))
        // This runs for every emitted resource of the email request, so each one also starts a
        // user reload that brings the stored email into the state.
        reloadUser()
    }

    fun requestSession(sessionId: Long) {
        // setValue must run on the main thread, as with the other triggers set through value.
        sessionIdTrigger.value = Event(sessionId)
    }

    fun getViewState() = viewStateLive

    fun reloadUser() {
        userReloadTrigger.value = Event<Unit>()
    }

    /**
     * Fires only when peekContent on the current session event yields a session with an
     * id. With no session loaded, nothing is sent.
     */
    fun requestReceipts() {
        viewState.session?.peekContent()?.data?.id?.let {
            receiptTrigger.value = Event(it)
        }
    }

    fun updateResourcesEnabled(context: Context) {
        val zoneId = operatorLoginPreferenceUtil.getSingleZone()
        val info = AppReducer.AppInfo(zoneId != null)
        setViewState(reducer.reduce(viewState, AppReducer.AppAction.AppInfoAction(info)))
    }

    fun requestStopParking() {
        // As with receipts, the id comes only from the stored session; a non-positive id still
        // reaches the trigger and becomes an error result.
        viewState.session?.peekContent()?.data?.id?.let {
            stopParkingTrigger.value = Event(it)
        }
    }

    fun submitValidationCode(validationCode: String) {
        viewState.session?.peekContent()?.data?.id?.let {
            // postValue lets this be called off the main thread, and the request reaches switchMap
            // on a later main-thread pass.
            validationTrigger.postValue(Event(ValidationRequest(it, validationCode)))
        }
    }

    fun getLocationPhrase(context: Context): String? {
        val defaultPhrase = operatorLoginPreferenceUtil.getLocationLabel(context)
        // An empty or null state phrase falls back to the stored label; for example, "" yields the
        // default, while "Lot A" is returned as is.
        return viewState.locationPhrase?.takeIf { it.isNotEmpty() } ?: defaultPhrase
    }

    fun setEmailAddress(email: String) {
        emailTrigger.value = Event(email)
    }
}
