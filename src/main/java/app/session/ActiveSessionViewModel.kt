/*
 * Gathers several repository streams into one ViewState that the screen observes through
 * viewStateLiveData. These streams are active sessions, all sessions for Quick Park, the preferred
 * single zone, app settings and one-off quote requests. Each source callback turns a Resource
 * status into a reducer action. The reducer combines that action with currentState, and the
 * currentState setter publishes the result. Session and zone sources are attached only when
 * observeSessions and observeZone are called. Each quote request attaches its own source and
 * detaches it once a non-loading result arrives.
 */
package app.session

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.toLiveData
import androidx.lifecycle.viewModelScope
import app.preferences.AppSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository
import app.coroutines.CoroutineContextProvider
import app.providers.DateTimeProvider
import app.session.ActiveSessionReducer.Actions
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.CalculationOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import io.reactivex.Flowable
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class ActiveSessionViewModel(
    sessionRepo: SessionRepository,
    private val quoteRepository: QuoteRepository,
    private val preferences: OperatorLoginPreferenceUtil,
    zoneRepository: ZoneRepository,
    val settingsRepo: SettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    private val application: Application) : ViewModel(){

    /**
     * Immutable snapshot of the screen; every change replaces it with a new copy built by
     * ActiveSessionReducer.
     */
    data class ViewState(
        val activeSessions: List<Session> = ArrayList(),
        val activeSessionsLoading: Boolean = false,
        val quickSessions: List<Session> = ArrayList(),
        val quickSessionsLoading: Boolean = false,
        val quoteId: Long? = null,
        val zoneName: String? = null,
        val zoneNumber: String? = null,
        val spaceOrLPN : String? = null,
        val smsEnabled: Boolean? = false,
        val isCommercialZone: Boolean? = false,
        val errorType: ErrorType = ErrorType.NONE,
        val zone: Zone? = null,
        val serverErrorMessage: String? = null,
        val appSettings: AppSettings? = null
    ) {
        enum class ErrorType {
            QUOTE_REQUEST,
            QUICK_PARK_UNAVAILABLE,
            SESSIONS_UNAVAILABLE,
            SINGLE_ZONE_CLOSED,
            NONE,
            ZONE_REQUEST
        }
    }

    val viewStateLiveData: MediatorLiveData<ViewState> = MediatorLiveData()
    /**
     * The setter uses postValue, so observers get the update on the main thread later. Several
     * quick assignments may reach observers as only the last one.
     */
    private var currentState: ViewState = ViewState(
        appSettings = settingsRepo.currentAppSettings
    )
        set(value) {
            field = value
            viewStateLiveData.postValue(value)
        }

    private val activeSessionsSource: LiveData<Resource<List<Session>>> = sessionRepo.getActiveSessionsAsLiveData()
    private val quickSessionsSource: LiveData<Resource<List<Session>>> = sessionRepo.getAll()

    private val reducer: ActiveSessionReducer = ActiveSessionReducer()

    /**
     * Initializers and init blocks run in declaration order, so zoneId, hasPreferredZone and
     * zoneSource below are not yet set here. The launched coroutine uses only settingsRepo, the
     * reducer and currentState.
     */
    init {
        addAppSettingsSource()
    }


    /**
     * With no saved single zone the id falls back to 0 and hasPreferredZone is false, which is
     * what isPreferredZoneSet reports.
     */
    private val zoneId = preferences.singleZone ?: 0L
    private val hasPreferredZone = preferences.singleZone != null
    /**
     * Built at construction but delivers nothing to the view state until observeZone attaches it.
     */
    private val zoneSource: LiveData<Resource<Zone>> = zoneRepository.getZoneById(zoneId)

    private fun setState(state: ViewState) {
        currentState = state
    }

    fun isPreferredZoneSet(): Boolean {
        return hasPreferredZone
    }

    // region Model getters
    fun getAppSettingsLiveData(): LiveData<Resource<AppSettings>> = settingsRepo.getSettings(true)

    // A new ticker that emits every second, starting immediately
    val timerTicks: LiveData<Long>
        get() = Flowable.interval(0L, 1L, TimeUnit.SECONDS).toLiveData()

    /**
     * Each method reference creates a new observer object. MediatorLiveData throws when the same
     * source is added again with a different observer, so the sources are removed first and
     * repeated calls work.
     */
    fun observeSessions() {
        viewStateLiveData.removeSource(activeSessionsSource)
        viewStateLiveData.removeSource(quickSessionsSource)
        viewStateLiveData.addSource(activeSessionsSource, this::onActiveSessionsResult)
        viewStateLiveData.addSource(quickSessionsSource, this::onQuickSessionsResult)
    }

    fun getSessionsExcludingZones(disabledZoneIds: List<String> ): List<Session>
    {
        val filteredSessions = ArrayList<Session>()
        // Reads the last posted view state, not currentState, so a pending postValue is not seen
        // yet. If nothing has been posted, the result is an empty list.
        val sessions = viewStateLiveData.value?.quickSessions
        sessions?.let {iter  ->
            for (session in iter)
            {
                // Zone ids are compared as strings. For example, with disabledZoneIds ["12"], a
                // session in zone 12 is left out and all others are kept in their original order.
                if(disabledZoneIds.contains(session.zone.id.toString()).not()) {
                    filteredSessions.add(session)
                }
            }
        }
        return filteredSessions
    }

    // endregion

    // region View actions (bridges to reducer)

    fun clearError() {
        setState(
            reducer.reduce(currentState,
                Actions.ErrorAction(Actions.ErrorInfo(
                    ViewState.ErrorType.NONE)
                )))
    }

    // endregion

    // region Lifecycle methods

    override fun onCleared() {
        super.onCleared()
        // Only the long-lived sources are detached here; quote sources detach themselves in
        // onQuoteResult after a success or error.
        viewStateLiveData.removeSource(quickSessionsSource)
        viewStateLiveData.removeSource(activeSessionsSource)
        viewStateLiveData.removeSource(zoneSource)
    }

    // endregion

    // region Modal presentation

    fun dismissQuickParkError() {
        // Resets the quote part of the state after a Quick Park error.
        setState(reducer.reduce(currentState, Actions.ClearQuote()))
    }

    fun retryQuickPark() {
        // Resets the zone part of the state before retrying.
        setState(reducer.reduce(currentState, Actions.ClearZone()))
    }

    // endregion

    // region Data requests

    fun observeZone() {
        // Removed before re-adding for the same reason as in observeSessions, so calling this more
        // than once does not throw.
        viewStateLiveData.removeSource(zoneSource)
        viewStateLiveData.addSource(zoneSource, this::onZoneResult)
    }

    fun getSupportPhone(context: Context): String {
        val globalSupportPhoneNumber = preferences.getLocationLabel(context)
        val supportPhone = viewStateLiveData.value?.appSettings?.supportPhone
        // The support phone from app settings wins when it is non-empty. If it is null or "", the
        // value from preferences.getLocationLabel is returned.
        return if (!supportPhone.isNullOrEmpty()) supportPhone else globalSupportPhoneNumber
    }

    fun getQuote(quoteId: Long): LiveData<Quote?> = quoteRepository.getQuote(quoteId)

    fun requestQuoteForSession(oldSession: Session) {
        // The purchasedEndTime is used only when the app settings allow it and it lies after the
        // session start. Otherwise the current end time of the session is used.
        val currentPurchasedEndOrCurrentSessionEnd = oldSession.purchasedEndTime?.let { purchasedEndTime ->
            if (settingsRepo.currentAppSettings.sessionSettings.usePurchasedEndTime && purchasedEndTime.isAfter(oldSession.startTime)) {
                purchasedEndTime
            } else null
        } ?: oldSession.endTime

        // The difference in minutes from End - Start is passed as the quote duration
        val startToOldEndDifferenceInMinutes = (currentPurchasedEndOrCurrentSessionEnd.toEpochSecond() - oldSession.startTime.toEpochSecond()) / 60

        // Whole minutes are passed, with integer division truncating the rest. A start of 10:00:00
        // and an end of 11:30:45 gives 5445 seconds, which becomes 90 minutes. Every call creates
        // and attaches a separate source, so overlapping requests each report on their own.
        val quoteDataSource: LiveData<Resource<Quote>> = requestQuote(
            zoneId = oldSession.zone.id,
            vehicleId = oldSession.vehicle?.id,
            durationMinutes = startToOldEndDifferenceInMinutes
        )
        // Keep a reference to the data source so it can be removed once the quote is resolved
        viewStateLiveData.addSource(quoteDataSource) { quoteResource ->
            onQuoteResult(quoteDataSource, oldSession, quoteResource)
        }
    }

    // endregion

    // region State reduction handling

    private fun onQuoteResult(quoteSource: LiveData<Resource<Quote>>, oldSession: Session, resource: Resource<Quote>) {
        // A success without a quote is treated as Quick Park being unavailable, not as a loaded
        // quote.
        val action = when (resource.data == null && resource.status === Status.SUCCESS)
        {
            true ->  {
                // Detaching on every non-loading result means later emissions from this source no
                // longer change the state.
                viewStateLiveData.removeSource(quoteSource)
                Actions.ErrorAction(
                    Actions.ErrorInfo(
                    ViewState.ErrorType.QUICK_PARK_UNAVAILABLE
                )
            )}
            false -> {
                when (resource.status) {
                    // The source stays attached while loading, so its final result still arrives.
                    Status.LOADING -> Actions.RequestQuote()
                    Status.SUCCESS -> {
                        viewStateLiveData.removeSource(quoteSource)
                        // data is known to be non-null here because the null success case was
                        // taken by the branch above.
                        val quoteInfo = Actions.QuoteInfo(
                            quoteId = resource.data?.id!!,
                            zoneName = oldSession.zone.name,
                            zoneNumber = oldSession.zone.number,
                            spaceOrLPN = oldSession.vehicle?.licensePlateNumber ?: oldSession.space?.number ?: "",
                            smsEnabled = oldSession.zone.settings.smsEnabled,
                            isCommercialZone = oldSession.zone.settings.isCommercial
                        )
                        Actions.QuoteLoaded(quoteInfo)
                    }
                    Status.ERROR -> {
                        viewStateLiveData.removeSource(quoteSource)
                        // Keeps the server message so the view can show it with the QUOTE_REQUEST
                        // error.
                        Actions.ErrorAction(
                            Actions.ErrorInfo(
                                ViewState.ErrorType.QUOTE_REQUEST,
                                resource.message
                            )
                        )
                    }
                }
            }
        }

        setState(reducer.reduce(currentState, action))
    }

    private fun onActiveSessionsResult(resource: Resource<List<Session>>) {
        val action = when (resource.status) {
            // Loading passes along any data the resource already holds, so a list can be shown
            // while the refresh runs.
            Status.LOADING -> Actions.SessionsLoading(resource.data)
            Status.SUCCESS -> Actions.SessionsLoaded(resource.data)
            Status.ERROR -> Actions.ErrorAction(
                Actions.ErrorInfo(
                ViewState.ErrorType.SESSIONS_UNAVAILABLE
            )
            )
        }

        setState(reducer.reduce(currentState, action))
    }

    private fun onQuickSessionsResult(resource: Resource<List<Session>>) {
        val action = when (resource.status) {
            Status.LOADING -> Actions.QuickParkLoading(resource.data)
            Status.SUCCESS -> Actions.QuickParkLoaded(resource.data)
            // Both session streams report failure with the same SESSIONS_UNAVAILABLE error type.
            Status.ERROR -> Actions.ErrorAction(
                Actions.ErrorInfo(
                ViewState.ErrorType.SESSIONS_UNAVAILABLE
            )
            )
        }

        setState(reducer.reduce(currentState, action))
    }

    private fun onZoneResult(resource: Resource<Zone>) {
        // Loading emissions are ignored, so the zone part of the state changes only on success or
        // error.
        when (resource.status) {
            Status.SUCCESS -> setState(
                reducer.reduce(currentState, Actions.SingleZoneLoaded(resource.data))
            )
            Status.ERROR -> setState(
                reducer.reduce(currentState, Actions.ErrorAction(
                    Actions.ErrorInfo(
                    ViewState.ErrorType.ZONE_REQUEST
                ))
            ))
            else -> {}
        }
    }

    // endregion

    // region Utility

    @Suppress("DEPRECATION")
    private fun requestQuote(zoneId: Long, vehicleId: Long?, durationMinutes: Long): LiveData<Resource<Quote>> {
        // The quote starts at the current time and uses the QuickPark calculation option.
        return quoteRepository.requestQuote(
            DateTimeProvider.now(),
            durationMinutes,
            zoneId,
            vehicleId,
            null,
            calculationOption = CalculationOption.QuickPark
        )
    }

    /**
     * Settings are read on the IO context. The reduction then switches to the main context, so it
     * updates currentState on the same thread as the LiveData callbacks.
     */
    private fun addAppSettingsSource() = viewModelScope.launch(coroutineContextProvider.io) {
        val appSettings = settingsRepo.getAppSettings()
        viewModelScope.launch(coroutineContextProvider.main) {
            setState(
                reducer.reduce(
                    currentState,
                    Actions.AppSettingsLoaded(appSettings)
                )
            )
        }
    }
    // endregion
}
