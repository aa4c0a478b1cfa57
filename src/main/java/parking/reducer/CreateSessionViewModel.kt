/*
 * Runs a stepwise flow that loads zones, spaces, vehicles, rates and a quote, and publishes one
 * ViewState stream, viewStateLiveData, for the UI. Public request methods put an Event into a
 * private MutableLiveData trigger. In init, every trigger except the location one is added as a
 * source of the mediator, often through switchMap onto a repository LiveData of Resource values;
 * the location trigger is added after app settings load. Load results are turned into
 * ParkingReducer actions by Resource status and passed to setViewState, which stores the result in
 * the viewState field and publishes it, so each reduce starts from the latest state. Several loads
 * read earlier selections from viewState, so zone, space or vehicle steps must run first, and
 * server errors on some steps go through a retry prompt staged by retryCount.
 */
package parking.reducer

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.preferences.AppSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository
import app.coroutines.CoroutineContextProvider
import app.util.Event
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import kotlinx.coroutines.launch
import parking.reducer.CreateSessionViewModel.ViewState.ErrorType.*
import parking.reducer.ParkingReducer.*

class CreateSessionViewModel(
    private val zoneRepository: ZoneRepository,
    private val vehicleRepository: VehicleRepository,
    private val spaceRepository: SpaceRepository,
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val operatorLoginPreferenceUtil: OperatorLoginPreferenceUtil,
    private val sessionRepository: SessionRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val appSettingsRepository: SettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) :
    ViewModel() {

    // The UI sees only this stream. MediatorLiveData observes its sources only while it has an
    // active observer, so no trigger below does anything until the UI observes this.
    val viewStateLiveData = MediatorLiveData<ViewState>()
    private val reducer = ParkingReducer()
    // Holds the last published state. Handlers reduce from this field, and setViewState keeps it
    // equal to viewStateLiveData.value.
    private var viewState = ViewState()
    // Snapshot of the whole flow. retryCount and retryType are var, so retryAfterError can change
    // them in place on the current instance. Every other field changes only when the reducer
    // returns a new ViewState.
    data class ViewState(
        val nearbyZones: List<Zone>? = null,
        val recentZones: List<Zone>? = null,
        val multiOptionZones: List<Zone>? = null,
        val selectedZone: Zone? = null,
        val spaces: List<Space>? = null,
        val vehicles: List<Vehicle>? = null,
        val selectedSpace: Space? = null,
        val selectedVehicle: Vehicle? = null,
        val rate: Rate? = null,
        val quote: Quote? = null,
        val hasCard: Boolean = false,
        val hasWallet: Boolean = false,
        val location: Location? = null,
        val screen: Screen = Screen.LOAD_ZONE_CONFIGURATION,
        val resetInput: Boolean = true,
        val error: ErrorType? = NONE,
        var retryCount: Int = 0,
        var retryType: EntryFragment.EntryStep = EntryFragment.EntryStep.NONE,
        val errorMessage: String? = null,
        val singleZoneFetched: Boolean = false,
        val zoneAvailabilityChecked: Boolean = false,
        val zoneByIdLoading: Boolean = false,
        val spacesFetched: Boolean = false,
        val vehiclesFetched: Boolean = false,
        val spaceAvailabilityChecked: Boolean = false,
        val ratesFetched: Boolean = false,
        val quoteFetched: Boolean = false,
        val zonesLoading: Boolean = false,
        val showedQuote: Boolean = false,
        val serverError: Boolean = false,
        val nearbyZonesLoaded: Boolean = true,
        val newPageLoaded : Boolean = false,
        val fetchingNextSpacePage : Boolean = false,
        val appSettings: AppSettings? = null,
        val quoteFetchError: Boolean = false,
        val skipSpaceAvailabilityCheck: Boolean = false,
        val navigatedToPayment: Boolean = false
    ) {
        // RETRY_FIRST, RETRY_SECOND and RETURN_HOME are the retry prompt stages picked in
        // retryAfterError. NONE is what clearError reduces to, and it is the default in a new
        // ViewState.
        enum class ErrorType {
            NEARBY_ZONES_UNAVAILABLE,
            RECENT_ZONES_UNAVAILABLE,
            SINGLE_ZONE_NOT_FOUND,
            ZONE_IS_CLOSED,
            ZONE_NOT_FOUND,
            SPACE_CLOSED,
            SPACE_NOT_FOUND,
            ZONE_AVAILABILITY_CHECK_FAILED,
            SPACE_AVAILABILITY_CHECK_FAILED,
            FETCH_VEHICLES_FAILED,
            FETCH_SPACES_FAILED,
            FETCH_RATES_FAILED,
            FETCH_QUOTE_FAILED,
            FETCH_SPACE_NEXT_PAGE_FAILED,
            RETRY_FIRST,
            RETRY_SECOND,
            RETURN_HOME,
            FREE_PARKING_COMMUNICATION,
            NONE
        }
    }

    // Flow steps held in ViewState.screen. A fresh ViewState starts at LOAD_ZONE_CONFIGURATION.
    enum class Screen {
        LOAD_ZONE_CONFIGURATION,
        ENTER_ZONE,
        MULTI_ZONE_OPTION,
        CHECK_ZONE_AVAILABILITY,
        FETCH_SPACES,
        FETCH_VEHICLES,
        ENTER_SPACE,
        CHECK_SPACE_AVAILABILITY,
        ENTER_VEHICLE,
        FETCH_RATES,
        ENTER_RATE,
        ENTER_RATE_QUOTE_EXPIRED,
        FETCH_QUOTE,
        QUOTE_RECEIVED,
        CARD_FETCHED
    }

    // Trigger streams. A trigger's name does not tell what it starts; the observe method that
    // registered it does. For example, nearbyZonesRequest only clears the space, and
    // nextPageRequest loads the next page of spaces.
    private val nearbyZonesRequest = MutableLiveData<Event<Any>>()
    private val zoneSuggestionsRequest = MutableLiveData<Event<Any>>()
    private val recentZonesRequest = MutableLiveData<Event<Any>>()
    private val spaceNextPageRequest = MutableLiveData<Event<Space>>()
    private val zoneRequest = MutableLiveData<Event<Zone>>()
    private val quoteInputs = MutableLiveData<Event<Long>>()
    private val ratesRetryRequest = MutableLiveData<Event<Any>>()
    private val ratesRequest = MutableLiveData<Event<Any>>()
    private val spacesRequest = MutableLiveData<Event<Long>>()
    private val vehiclesRequest = MutableLiveData<Event<Zone>>()
    private val locationRequest = MutableLiveData<Event<Location>>()
    private val nextPageRequest = MutableLiveData<Event<Any>>()
    private val zoneAvailabilityRequest = MutableLiveData<Event<Any>>()
    private val zoneIdRequest = MutableLiveData<Event<Long>>()
    private val spaceNumberRequest = MutableLiveData<Event<String>>()
    private val zoneNumberRequest = MutableLiveData<Event<String>>()
    private val clearSpaceRequest = MutableLiveData<Event<Any>>()
    private val spaceSelection = MutableLiveData<Event<Space>>()
    private val vehicleSelection = MutableLiveData<Event<Vehicle>>()
    private val zoneSelection = MutableLiveData<Event<Zone>>()
    private val zoneIdSelection = MutableLiveData<Event<Long>>()
    private val clearVehicleRequest = MutableLiveData<Event<Any>>()
    private val zoneChangeRequest = MutableLiveData<Event<Zone>>()
    private val clearZoneRequest = MutableLiveData<Event<Any>>()

    /** Minutes chosen at the rate step; the quote is asked for this duration. */
    var duration: Long? = null

    fun getUserIdLiveData(): LiveData<Long> = userRepository.getUserIdLiveData()

    // Each observe call below adds its sources exactly once. Adding the same source again with a
    // different observer would make MediatorLiveData throw.
    init {
        // Do the one-time setup of the view state.
        setViewState(ViewState())

        // Start loading the app settings.
        startAppSettingsSource()

        // Observe the recent zones.
        observeRecentZones()

        observeZoneNumber()

        observeZoneSelection()

        observeZoneIdSelection()

        observeZoneSelectionRequest()

        observeZoneAvailability()

        observeClearSpaceSelection()

        observeZoneById()

        observeSpacesForZone()

        observeSpaceNumber()

        observeSpaceSelectionRequest()

        observeSpaceSelection()

        observeNextPageSpaces()

        observeVehiclesRequest()

        observeVehicleSelection()

        observeVehicleClear()

        observeQuoteInputs()

        observeZoneSelectionClear()

        observeZoneChange()

        observeMultiZoneClear()

        observeRateLoad()

        observeRateRequest()

        observeSpaceSelectionClear()
    }

     // These switchMaps are chained. Each zone-suggestions request reloads all sessions, and each
     // sessions emission reloads recent zones. switchMap drops the previous inner source each
     // time, so only the latest load reports.
     private fun observeRecentZones() {
        // zoneAvailabilityRequest is set by requestZoneSuggestions. It first reloads all sessions,
        // then derives recent zones from the sessions Resource, whatever its status.
        val liveDataSource =
            zoneAvailabilityRequest.switchMap { loadAllSessions() }
        val rs = liveDataSource.switchMap { loadRecentZones(it) }
        viewStateLiveData.addSource(rs) { res -> handleRecentZonesResult(res) }
    }

    private fun loadAllSessions(): LiveData<Resource<List<Session>>> = sessionRepository.getAll()

    private fun loadRecentZones(data: Resource<List<Session>>): LiveData<Resource<List<Zone>>> = sessionRepository.getRecentZones(data)

    // LOADING and SUCCESS pass the zone list to the reducer. ERROR drops the data and reports
    // RECENT_ZONES_UNAVAILABLE.
    private fun handleRecentZonesResult(it: Resource<List<Zone>>) {
        setViewState(
            when (it.status) {
                Status.LOADING -> reducer.reduce(viewState, RecentZonesLoading(it.data))
                Status.SUCCESS -> reducer.reduce(viewState, RecentZonesLoaded(it.data))
                Status.ERROR -> reducer.reduce(viewState, ErrorAction(ErrorDetails(RECENT_ZONES_UNAVAILABLE)))
            }
        )
    }

    // nearbyZonesRequest is fed by requestNearbyZonesRetry. It loads nothing; each new value only
    // reduces ChangeSpace(null), and the event content is never read.
    private fun observeZoneSelectionClear() {
        viewStateLiveData.addSource(nearbyZonesRequest) {
            setViewState(
                reducer.reduce(viewState, ChangeSpace(null))
            )
        }
    }

    // recentZonesRequest is fed by requestRecentZonesRetry. It only reduces ChangeZone(null) and
    // starts no load.
    private fun observeZoneChange() {
        viewStateLiveData.addSource(recentZonesRequest) {
            setViewState(
                reducer.reduce(viewState, ChangeZone(null))
            )
        }
    }

    // clearZoneRequest is fed by requestSpaceClear. Only an event not yet handled reduces
    // ZoneUnavailableInMultiZone, and reading it marks it handled.
    private fun observeClearSpaceSelection() {
        viewStateLiveData.addSource(clearZoneRequest) { event ->
            if (event?.contentIfNotHandled != null) {
                setViewState(
                    reducer.reduce(viewState, ZoneUnavailableInMultiZone())
                )
            }
        }
    }

    // zoneSuggestionsRequest is fed by requestZoneSuggestionsRetry. It only reduces
    // ChangeVehicle(null).
    private fun observeMultiZoneClear() {
        viewStateLiveData.addSource(zoneSuggestionsRequest) {
            setViewState(
                reducer.reduce(viewState, ChangeVehicle(null))
            )
        }
    }

    // clearVehicleRequest is fed by requestVehicleClear. It reduces UserRequestedQuote(null); the
    // let receiver is not used.
    private fun observeVehicleClear() {
        viewStateLiveData.addSource(clearVehicleRequest) {
            viewState.let {
                setViewState(
                    reducer.reduce(viewState, UserRequestedQuote(null))
                )
            }
        }
    }

    /**
     * This persists the viewState after every reduce step and publishes it to observers.
     */
    private fun setViewState(state: ViewState) {
        // The field is written before the LiveData because setValue notifies observers
        // synchronously. If an observer calls back into a request method, the handlers it reaches
        // must already read this state. setValue also requires the main thread, so every caller
        // must run there.
        viewState = state
        viewStateLiveData.value = state
    }

    // Settings are read on the io context, then the code switches to main, because setViewState
    // uses setValue. fetchNearbyZones runs only after AppSettingsLoaded has been reduced, since
    // its guard reads viewState.appSettings.
    private fun startAppSettingsSource() =
        viewModelScope.launch(coroutineContextProvider.io) {
            val settings = appSettingsRepository.getAppSettings()
            viewModelScope.launch(coroutineContextProvider.main) {
                setViewState(reducer.reduce(viewState, AppSettingsLoaded(settings)))
                // This is the only call to fetchNearbyZones, so the radius from these settings is
                // used for every later location update.
                fetchNearbyZones(settings.getNearbyZonesRadius())
            }
        }

    // If settings do not report setup complete, this returns before addSource. In that case
    // locationRequest is never observed, and setLocation has no effect for the life of this
    // ViewModel.
    private fun fetchNearbyZones(radius: Int) {
        if (viewState.appSettings?.isSetupComplete() != true) return

        val liveData = locationRequest.switchMap { event ->
            var resources: LiveData<Resource<List<Zone>>>? = null
            // A null payload reduces NearbyZonesUnavailable and yields no source. Otherwise the
            // content is consumed once and the nearby zones are loaded for it.
            when (event.peekContent()) {
                null -> {
                    setViewState(
                        reducer.reduce(viewState, NearbyZonesUnavailable(null))
                    )
                }
                else -> {
                    // An event already handled yields no source. switchMap still drops the
                    // previous zone load, so nothing reports until the next location.
                    event.contentIfNotHandled?.let { newLocation ->
                        resources = zoneRepository.getNearbyZones(newLocation, radius = radius)
                    }
                }
            }
            // Returning null from switchMap leaves the result stream with no source until the next
            // location event.
            resources
        }

        viewStateLiveData.addSource(liveData) { resource ->
            val action = when (resource.status) {
                Status.LOADING -> NearbyZonesLoading(resource.data)
                // Only zones whose isValidZoneType is true are kept. For example, three zones with
                // one invalid type reach the reducer as two; null data stays null.
                Status.SUCCESS -> NearbyZonesLoaded(
                    resource.data?.filter { zone -> zone.isValidZoneType() } // valid zone types only
                )
                Status.ERROR -> ErrorAction(ErrorDetails(NEARBY_ZONES_UNAVAILABLE))
            }
            val data = reducer.reduce(viewState, action)
            setViewState(data)
        }
    }

    private fun observeZoneById() {
        viewStateLiveData.addSource(
            zoneIdRequest.switchMap { loadZoneById(it) }
        ) { result -> handleZoneResult(result) }
    }

    // The id is consumed once. A null or already handled event yields null, so switchMap detaches
    // the previous zone load.
    private fun loadZoneById(data: Event<Long>?): LiveData<Resource<Zone>>? =
        data?.contentIfNotHandled?.let {
            zoneRepository.getZoneById(it)
        }

    // This handles zoneIdRequest, which requestZoneChange sets for a null zone. Errors here report
    // SINGLE_ZONE_NOT_FOUND.
    private fun handleZoneResult(it: Resource<Zone>) {
        setViewState(
            when (it.status) {
                Status.LOADING -> reducer.reduce(viewState, UserPickedZoneByIdLoading(it.data))
                Status.SUCCESS -> reducer.reduce(viewState, UserPickedZoneByIdLoaded(it.data))
                Status.ERROR -> reducer.reduce(viewState, ErrorAction(ErrorDetails(SINGLE_ZONE_NOT_FOUND)))
            }
        )
    }

    private fun observeZoneNumber() {
        viewStateLiveData.addSource(
            zoneNumberRequest.switchMap {
                loadZoneByNumber(it)
            }
        ) { result ->
            handleZonesByNumberResult(result)
        }
    }

    // zoneNumberRequest is fed by requestSpaceByNumberInput. The number is looked up together with
    // the current viewState.location, which may be null, and a null third argument.
    private fun loadZoneByNumber(data: Event<String>): LiveData<Resource<List<Zone>>>? =
        data.contentIfNotHandled?.let {
            zoneRepository.getZoneByNumber(
                it,
                viewState.location,
                null
            )
        }

    // Success uses the same zone type filter as nearby zones. Any error reports ZONE_NOT_FOUND.
    private fun handleZonesByNumberResult(it: Resource<List<Zone>>) {
        setViewState(
            when (it.status) {
                Status.LOADING -> reducer.reduce(viewState, FetchUserEnteredZoneLoading(it.data))
                Status.SUCCESS -> reducer.reduce(viewState,FetchUserEnteredZoneLoaded(
                    it.data?.filter { zone ->
                        zone.isValidZoneType()
                    }
                ))
                Status.ERROR -> reducer.reduce(viewState, ErrorAction(ErrorDetails(ZONE_NOT_FOUND)))
            }
        )
    }

    private fun observeSpaceNumber() {
        viewStateLiveData.addSource(
            spaceNumberRequest.switchMap { loadSpaceByNumber(it) }
        ) { result ->
            handleSpaceResult(result)
        }
    }

    // The space number is looked up in the selected zone. selectedZone must be set first; if it is
    // null, the !! throws inside switchMap.
    private fun loadSpaceByNumber(data: Event<String>?) = data?.contentIfNotHandled?.let { spaceNumber ->
        val userEnteredWhichZoneWereWorkingIn = viewState.selectedZone!!.id
        spaceRepository.getSpaceByNumber(
            zoneId = userEnteredWhichZoneWereWorkingIn,
            spaceNumber = spaceNumber
        )
    }

    // On SUCCESS, a null space or one whose isOpen is false becomes FreeParkingCommunication, and
    // only an open space becomes FetchUserEnteredSpaceLoaded. On ERROR, a server error with the
    // retry popup enabled goes to the SPACE retry prompt; every other error reports
    // SPACE_NOT_FOUND.
    private fun handleSpaceResult(result: Resource<Space>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState, FetchUserEnteredSpaceLoading(result.data))
                }

                Status.SUCCESS -> {
                    val action = if (result.data?.isOpen() != true) {
                        FreeParkingCommunication(result.data)
                    } else {
                        FetchUserEnteredSpaceLoaded(result.data)
                    }
                    reducer.reduce(
                    viewState, action)
                }

                Status.ERROR -> {
                    // retryAfterError returns the reduced state, and the enclosing setViewState
                    // publishes it like any other branch.
                    if(result.error?.isServerError() == true && operatorLoginPreferenceUtil.isRetryPopupEnabled()){
                        retryAfterError(viewStateLiveData, viewState, EntryFragment.EntryStep.SPACE)
                    }
                    else{
                        reducer.reduce(
                            viewState,
                            ErrorAction(ErrorDetails(SPACE_NOT_FOUND))
                        )
                    }
                }
            }
        )
    }

    // clearSpaceRequest is fed by requestSpaceNextPage. It only reduces
    // UserNavigatedToPayment(null).
    private fun observeSpaceSelectionClear() {
        viewStateLiveData.addSource(
            clearSpaceRequest
        ) {
            setViewState(
                reducer.reduce(viewState, UserNavigatedToPayment(null))
            )
        }
    }

    // peekContent leaves the event unhandled. Each new value set on spaceSelection reduces
    // UserPickedSpace without any load.
    private fun observeSpaceSelection() {
        viewStateLiveData.addSource(
            spaceSelection
        ) { event ->
            event?.peekContent()?.let { space ->
                setViewState(
                    reducer.reduce(viewState, UserPickedSpace(space))
                )
            }
        }
    }

    // Works the same way as space selection: peekContent, no load, one UserPickedVehicle reduce
    // per new value.
    private fun observeVehicleSelection() {
        viewStateLiveData.addSource(
            vehicleSelection
        ) { event ->
            event?.peekContent()?.let { vehicle ->
                setViewState(
                    reducer.reduce(viewState, UserPickedVehicle(vehicle))
                )
            }
        }
    }

    // nextPageRequest is fed by requestNearbyZones. Each value asks the space repository for the
    // next page of the selected zone.
    private fun observeNextPageSpaces() {
        viewStateLiveData.addSource(nextPageRequest.switchMap {
            loadNextSpacesPage(it)
        }) { result ->
            handleNextPageResult(result)
        }
    }

    // The event content is ignored, so every value set starts a page load. The zone comes from
    // viewStateLiveData.value, which equals viewState, and it must be non-null.
    private fun loadNextSpacesPage(data: Event<Any>) = viewStateLiveData.value!!.selectedZone!!.id.let { zoneId ->
        spaceRepository.nextPage(zoneId = zoneId)
    }

    // A null result and ERROR both fall into else and report FETCH_SPACE_NEXT_PAGE_FAILED. SUCCESS
    // requires non-null data for the !!.
    private fun handleNextPageResult(result: Resource<Boolean>?) {
        setViewState(
            when (result?.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState, NextSpacePageLoading(null))
                }

                Status.SUCCESS -> {
                    reducer.reduce(
                        viewState, NextSpacePageLoaded( result.data!! )
                    )
                }

                else -> {
                    reducer.reduce(viewState,
                        ErrorAction(ErrorDetails(FETCH_SPACE_NEXT_PAGE_FAILED)))
                }
            }
        )
    }

    // vehiclesRequest is fed by requestZoneById. The zone in the event is not read; every value
    // reloads all vehicles.
    private fun observeVehiclesRequest() {
        viewStateLiveData.addSource(vehiclesRequest.switchMap { loadVehicles() }) { result ->
            handleVehiclesResult(result)
        }
    }

    private fun loadVehicles() = vehicleRepository.getAll()

    // A server error with the retry popup enabled goes to the VEHICLE retry prompt. Any other
    // error reports FETCH_VEHICLES_FAILED.
    private fun handleVehiclesResult(result: Resource<List<Vehicle>>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState,
                    FetchVehiclesLoading(result.data) )
                }

                Status.SUCCESS -> {
                    reducer.reduce(
                        viewState,
                        FetchVehiclesLoaded(result.data)
                    )
                }

                Status.ERROR -> {
                    if(result.error?.isServerError() == true && operatorLoginPreferenceUtil.isRetryPopupEnabled()){
                        retryAfterError(viewStateLiveData, viewState, EntryFragment.EntryStep.VEHICLE)
                    }
                    else{
                        reducer.reduce(
                            viewState,
                            ErrorAction(ErrorDetails(FETCH_VEHICLES_FAILED))
                        )
                    }
                }
            }
        )
    }

    // The selected zone is consumed once and reduced directly as UserPickedZone, with no
    // availability load.
    private fun observeZoneSelection() {
        viewStateLiveData.addSource(
            zoneSelection
        ) { event ->
            event?.contentIfNotHandled?.let { zone ->
                setViewState(
                    reducer.reduce(viewState, UserPickedZone(zone))
                )
            }
        }
    }

    // This path (zoneIdSelection) reduces FetchSingleZone actions and reports ZONE_NOT_FOUND on
    // error. The zoneIdRequest path in observeZoneById loads the same way but reduces
    // UserPickedZoneById actions and SINGLE_ZONE_NOT_FOUND.
    private fun observeZoneIdSelection() {
        viewStateLiveData.addSource(zoneIdSelection.switchMap {
            it.contentIfNotHandled?.let { zoneId ->
                zoneRepository.getZoneById(zoneId = zoneId)
            }
        }) { result ->
            setViewState(
                when (result.status) {
                    Status.LOADING -> reducer.reduce(viewState, FetchSingleZoneLoading(result.data) )
                    Status.SUCCESS -> reducer.reduce(viewState,
                        FetchSingleZoneLoaded(result.data) )
                    Status.ERROR -> reducer.reduce(viewState, ErrorAction(ErrorDetails(ZONE_NOT_FOUND)) )
                }
            )
        }
    }

    // zoneChangeRequest is set by requestZoneChange for a non-null zone. It is reduced as
    // UserSelectedZoneFromFindParking without any load.
    private fun observeZoneSelectionRequest() {
        viewStateLiveData.addSource(
            zoneChangeRequest
        ) { event ->
            event?.contentIfNotHandled?.let { zone ->
                setViewState(
                    reducer.reduce(viewState, UserSelectedZoneFromFindParking(zone))
                )
            }
        }
    }

    // zoneRequest is fed by requestZoneAvailability. The zone is fetched again by id, and the
    // CheckZoneAvailability actions report the result.
    private fun observeZoneAvailability() {
        viewStateLiveData.addSource(
            zoneRequest.switchMap { loadZoneAvailability(it) }

        ) { result ->
            handleZoneAvailabilityResult(result)
        }
    }

    // Only the id of the given zone is used, so the reducer receives the freshly loaded zone
    // rather than the one passed in.
    private fun loadZoneAvailability(data: Event<Zone>?) = data?.contentIfNotHandled?.let { zone ->
        zoneRepository.getZoneById(zoneId = zone.id)
    }

    private fun handleZoneAvailabilityResult(result: Resource<Zone>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> reducer.reduce(viewState, CheckZoneAvailabilityLoading(result.data) )
                Status.SUCCESS -> reducer.reduce(viewState, CheckZoneAvailabilityLoaded(result.data) )
                Status.ERROR -> reducer.reduce(viewState, ErrorAction(ErrorDetails(ZONE_AVAILABILITY_CHECK_FAILED)) )
            }
        )
    }

    // spacesRequest carries the zone id taken in requestSpaceList. Each id is consumed once before
    // the spaces load.
    private fun observeSpacesForZone() {
        viewStateLiveData.addSource(spacesRequest.switchMap {loadSpacesForZone(it)}){
            handleSpacesResult(it)
        }
    }

    private fun loadSpacesForZone(data: Event<Long>?) = data?.contentIfNotHandled?.let {
        spaceRepository.getSpaces(it)
    }

    // A server error with the retry popup enabled goes to the SPACE_LIST retry prompt. Any other
    // error reports FETCH_SPACES_FAILED.
    private fun handleSpacesResult(result: Resource<List<Space>>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState,
                        FetchSpacesLoading(result.data)
                    )
                }
                Status.SUCCESS -> {
                    reducer.reduce(viewState,
                        FetchSpacesLoaded(result.data)
                    )
                }
                Status.ERROR -> {
                    if(result.error?.isServerError() == true && operatorLoginPreferenceUtil.isRetryPopupEnabled()){
                        retryAfterError(viewStateLiveData, viewState, EntryFragment.EntryStep.SPACE_LIST)
                    }
                    else{
                        reducer.reduce(viewState, ErrorAction(ErrorDetails(FETCH_SPACES_FAILED)))
                    }
                }
            }
        )
    }

    // ratesRequest is fed by requestRatesRequest. Each value loads the rate for the current
    // selections.
    private fun observeRateRequest() {
        viewStateLiveData.addSource(ratesRequest.switchMap {
            loadRateForZone()
        }) { result ->
            handleRateResult(result)
        }
    }

    // Only selectedZone must be set. Space number, plate, state initials and country code are
    // passed as null when the matching selection or jurisdiction is absent.
    private fun loadRateForZone() : LiveData<Resource<Rate>> {
        return rateRepository.getRateForZone(
            zoneUuid = viewState.selectedZone!!.uuid,
            spaceNumber = viewState.selectedSpace?.number,
            lpn = viewState.selectedVehicle?.licensePlateNumber,
            state = viewState.selectedVehicle?.jurisdiction?.toStateInitials(),
            countryCode = viewState.selectedVehicle?.jurisdiction?.countryCode
        )
    }

    // This path has no retry prompt. The error code from result.error, or 0 when there is none,
    // goes into ErrorDetails with FETCH_RATES_FAILED.
    private fun handleRateResult(result: Resource<Rate>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState, FetchRatesLoading(result.data))
                }

                Status.SUCCESS -> {
                    reducer.reduce(viewState, FetchRatesLoaded(result.data))
                }

                Status.ERROR -> {
                    reducer.reduce(viewState, ErrorAction(ErrorDetails(FETCH_RATES_FAILED, result.error?.code?: 0)))
                }
            }
        )
    }

    // ratesRetryRequest is fed by requestRatesRetry. It loads the legacy rate instead of the
    // zone-uuid rate.
    private fun observeRateLoad() {
        viewStateLiveData.addSource(ratesRetryRequest.switchMap { loadLegacyRate() }){ result ->
            handleLegacyRateResult(result)
        }
    }

    // For a zone with type "lpn", this asks for a VEHICLE rate referenced by selectedVehicle.id,
    // so a vehicle must be selected. Any other type, including null, asks for a SPACE rate
    // referenced by selectedSpace.id.
    private fun loadLegacyRate(): LiveData<Resource<Rate>> {
        return rateRepository.getLegacyRateForZone(
            zoneId = viewState.selectedZone!!.id,
            rateType = if (viewState.selectedZone!!.type == "lpn") Rate.Type.VEHICLE else Rate.Type.SPACE,
            reference = if (viewState.selectedZone!!.type == "lpn") viewState.selectedVehicle!!.id else viewState.selectedSpace!!.id
        )
    }

    // Unlike handleRateResult, a server error here with the retry popup enabled goes to the RATES
    // retry prompt.
    private fun handleLegacyRateResult(result: Resource<Rate>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> reducer.reduce(viewState, FetchRatesLoading(result.data))
                Status.SUCCESS -> reducer.reduce(viewState, FetchRatesLoaded(result.data))
                Status.ERROR -> {
                    if(result.error?.isServerError() == true && operatorLoginPreferenceUtil.isRetryPopupEnabled()){
                        retryAfterError(viewStateLiveData, viewState, EntryFragment.EntryStep.RATES)
                    }
                    else{
                        reducer.reduce(viewState, ErrorAction(ErrorDetails(FETCH_RATES_FAILED, result.error?.code ?: 0)))
                    }
                }
            }
        )
    }

    // Picks the retry prompt stage from the published retryCount: 0 gives RETRY_FIRST, 1 gives
    // RETRY_SECOND, and 2, any higher count or a null value gives RETURN_HOME. retryCount is not
    // changed here.
    private fun retryAfterError(
        liveData: MediatorLiveData<ViewState>,
        viewState: ViewState,
        stepToRetry: EntryFragment.EntryStep
    ): ViewState {
        // This changes the passed instance in place, and every caller passes the current state. So
        // the published state carries the step before the reduce runs.
        viewState.retryType = stepToRetry
        return reducer.reduce(viewState,
            ErrorAction(
                ErrorDetails(
                    when (liveData.value?.retryCount) {
                        0 -> RETRY_FIRST
                        1 -> RETRY_SECOND
                        else -> RETURN_HOME
                    }
                )
            )
        )
    }


    // spaceNextPageRequest is fed by requestSpaceChange. The chosen space is fetched again by
    // number within selectedZone as an availability check, so a zone must be selected first.
    private fun observeSpaceSelectionRequest() {
        viewStateLiveData.addSource(spaceNextPageRequest.switchMap {
            it?.contentIfNotHandled?.let { space ->
                val liveDataSource = spaceRepository.getSpaceByNumber(
                    zoneId = viewState.selectedZone!!.id,
                    spaceNumber = space.number
                )
                liveDataSource
            }
        }) { result ->
            handleSpaceSelectionResult(result)
        }
    }

    // Each status maps to the CheckSpaceAvailability actions. LOADING passes whatever partial
    // space data the Resource holds.
    private fun handleSpaceSelectionResult(result: Resource<Space>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState, CheckSpaceAvailabilityLoading(result.data) )
                }

                Status.SUCCESS -> {
                    // This is the same open-or-free rule as handleSpaceResult: only an open space
                    // passes the availability check.
                    reducer.reduce(viewState,
                        if (result.data?.isOpen() == true) {
                            CheckSpaceAvailabilityLoaded(result.data)
                        } else {
                            FreeParkingCommunication(result.data)
                        }
                    )
                }

                // A server error with the retry popup enabled goes to the SPACE_AVAILABILITY retry
                // prompt. Other errors report SPACE_AVAILABILITY_CHECK_FAILED.
                Status.ERROR -> {
                    if(result.error?.isServerError() == true && operatorLoginPreferenceUtil.isRetryPopupEnabled()){
                            retryAfterError(viewStateLiveData, viewState, EntryFragment.EntryStep.SPACE_AVAILABILITY)
                    }
                    else{
                        reducer.reduce(viewState, ErrorAction(ErrorDetails(SPACE_AVAILABILITY_CHECK_FAILED)) )
                    }
                }
            }
        )
    }

    // quoteInputs is fed by requestSpaceAvailability and carries a user id. Each unhandled id
    // starts one quote request.
    private fun observeQuoteInputs() {
        viewStateLiveData.addSource(quoteInputs.switchMap {
            requestQuote(it)
        }) { result ->
            handleQuoteResult(result)
        }
    }

    // Rate, duration and selections are read when the event arrives, not when it was posted. rate
    // and selectedZone must be set, while duration, vehicle and space may be null.
    private fun requestQuote(it: Event<Long>?) = it?.contentIfNotHandled?.let { userId ->
        quoteRepository.requestQuote(
            rateCreatedAt = viewState.rate!!.createdAt,
            duration = duration,
            userId = userId,
            zoneId = viewState.selectedZone!!.id,
            vehicleId = viewState.selectedVehicle?.id,
            spaceId = viewState.selectedSpace?.id
        )
    }

    // On error, the message from the Resource is kept as errorMessage. There is no retry prompt on
    // this path.
    private fun handleQuoteResult(result: Resource<Quote>) {
        setViewState(
            when (result.status) {
                Status.LOADING -> {
                    reducer.reduce(viewState, FetchQuoteLoading(result.data))
                }

                Status.SUCCESS -> {
                    reducer.reduce(viewState, FetchQuoteLoaded(result.data))
                }

                Status.ERROR -> {
                    reducer.reduce(
                        viewState,
                        ErrorAction(
                            ErrorDetails(
                                error = FETCH_QUOTE_FAILED,
                                errorMessage = result.message
                            )
                        )
                    )
                }
            }
        )
    }

    // This reaches a load only after fetchNearbyZones has registered locationRequest; otherwise
    // the event is stored and never observed.
    fun setLocation(location: Location) {
        locationRequest.value = Event(location)
    }

    // Stores the location in the state through the reducer and starts no load. viewState.location
    // is later read by the zone-number lookup.
    fun setLocationState(location: Location?) {
        setViewState(
            reducer.reduce(viewState, LocationLoaded(location))
        )
    }

    // Reduces ShowLoadingSingleZone(null); no location value is passed.
    fun clearLocationState(){
        setViewState(
            reducer.reduce(viewState,
            ShowLoadingSingleZone(null) )
        )
    }

    // Resets the error by reducing ErrorDetails(NONE).
    fun clearError() {
        setViewState(
            reducer.reduce(viewState, ErrorAction(ErrorDetails(NONE)))
        )
    }

    fun requestRecentZonesRetry() {
        recentZonesRequest.value = Event(Unit)
    }

    fun requestZoneSelection(zone: Zone) {
        zoneSelection.value = Event(zone)
    }

    fun requestZoneIdSelection(zoneId: Long) {
        zoneIdSelection.value = Event(zoneId)
    }

    fun requestSpaceChange(space: Space) {
        spaceNextPageRequest.value = Event(space)
    }

    // For a null zone, the single-zone value stored in operatorLoginPreferenceUtil is used as the
    // id for zoneIdRequest. If no value is stored, nothing is posted.
    fun requestZoneChange(zone: Zone?) {
        when {
            zone != null -> {
                zoneChangeRequest.value = Event(zone)
            }
            else -> {
                if (hasLocation()) {
                    zoneIdRequest.value = Event(getStoredUserId())
                }
            }
        }
    }

    fun hasLocation(): Boolean {
        return operatorLoginPreferenceUtil.getSingleZone() != null
    }

    // Returns the stored single-zone value, or 0L when none is stored. requestZoneChange calls it
    // only after hasLocation is true, so the 0L fallback is not reached there.
    private fun getStoredUserId(): Long {
        return operatorLoginPreferenceUtil.getSingleZone() ?: 0L
    }

    fun requestNearbyZones() {
        nextPageRequest.value = Event(Unit)
    }

    fun requestSpaceNextPage() {
        clearSpaceRequest.value = Event(Unit)
    }

    fun requestZoneSuggestions() {
        zoneAvailabilityRequest.value = Event(Unit)
    }

    fun requestZoneAvailability(zone: Zone) {
        zoneRequest.value = Event(zone)
    }

    fun requestSpaceAvailability(userId: Long) {
        quoteInputs.value = Event(userId)
    }

    fun requestSpaceByNumber(space: String) {
        spaceNumberRequest.value = Event(space)
    }

    fun requestSpaceByNumberInput(number: String) {
        zoneNumberRequest.value = Event(number)
    }

    fun requestRatesRetry() {
        ratesRetryRequest.value = Event(Unit)
    }

    fun requestRatesRequest() {
        ratesRequest.value = Event(Unit)
    }

    fun requestSpaceList(zone: Zone) {
        spacesRequest.value = Event(zone.id)
    }

    fun requestZoneById(zone: Zone) {
        vehiclesRequest.value = Event(zone)
    }

    fun requestSpaceSelection(space: Space) {
        spaceSelection.value = Event(space)
    }

    fun requestVehicleSelection(vehicle: Vehicle) {
        vehicleSelection.value = Event(vehicle)
    }

    fun requestVehicleClear() {
        clearVehicleRequest.value = Event(Unit)
    }

    fun requestSpaceClear() {
        clearZoneRequest.value = Event(Unit)
    }

    fun requestNearbyZonesRetry() {
        nearbyZonesRequest.value = Event(Unit)
    }

    fun requestZoneSuggestionsRetry() {
        zoneSuggestionsRequest.value = Event(Unit)
    }

    // Each call adds a fresh card source. updateCardPresence removes it after its first final
    // result, so repeated calls do not pile up sources.
    fun requestAllCards() {
        val cardSource = cardRepository.getAll(false)
        viewStateLiveData.addSource(cardSource) { cardResource ->
            updateCardPresence(cardSource, cardResource)
        }
    }

    // A null Resource or LOADING returns early and keeps the source attached. SUCCESS or ERROR
    // sets hasCard only when data is non-empty: for example, an error with null data gives false.
    // The source is then removed.
    private fun <T> updateCardPresence(
        cardSource: LiveData<Resource<List<T>>>,
        cardResource: Resource<List<T>>?
    ) {
        if (cardResource == null) return

        when (cardResource.status) {
            Status.LOADING -> {
                return
            }

            Status.SUCCESS, Status.ERROR -> {
                val hasCard = cardResource.data?.isNotEmpty() == true
                setViewState(reducer.reduce(viewState, PaymentCardFetched(hasCard)))
            }
        }

        viewStateLiveData.removeSource(cardSource)
    }

    // Returns true only when the provider says the hint for this id and isMultiZone was not yet
    // shown, and records it as shown. For example, the first call for id 5 returns true and later
    // calls return false.
    fun setRatePickerHintShown(id: Long, isMultiZone: Boolean?): Boolean {
        return if (userSettingsProvider.getRatePickerHintShown(id, isMultiZone).not()) {
            userSettingsProvider.setRatePickerHintShown(id, isMultiZone)
            return true
        } else false
    }

    // Passes the flag to the reducer as LocationPermissionUpdated and publishes the result.
    fun setChangeScene(locationChangeScene: Boolean) {
        setViewState(reducer.reduce(viewState, LocationPermissionUpdated(locationChangeScene)))
    }
    // A non-empty default label from app settings takes priority. When settings are not loaded or
    // the label is empty, the label from operatorLoginPreferenceUtil is returned.
    fun getLocationLabel(context: Context): String{
        var localLabel = operatorLoginPreferenceUtil.getLocationLabel(context)
        var appsettingsLabel =  viewStateLiveData.value?.appSettings?.getDefaultLocationLabel()
        return if(appsettingsLabel?.isNotEmpty() == true){
            appsettingsLabel
        }
        else{
            localLabel
        }
    }
}
