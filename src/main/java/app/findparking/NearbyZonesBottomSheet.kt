/*
 * Shows the nearby parking zones in a bottom sheet and lets the user either filter them by zone
 * number or search for places by address. Text typed into the search field goes through a text
 * watcher: all-digit input goes to the view model's filterNearbyZones, and anything else goes to
 * the places searcher through searchByAddress. Zone results come back through the view model's
 * zonesResource into zonesObserver, and place suggestions come back through searchCallback. Both
 * paths end in setContentState, which picks the list, empty, failure or loading view and reads the
 * shared searchMode to choose prompts. onCreate must build the adapters before onViewCreated binds
 * views and attaches them to the RecyclerView.
 */
package app.findparking

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.StatusViews
import app.payment2.BaseToolbarController
import extensions.addDisposable
import history.HistoryProvider
import history.RecentSuggestion
import app.navigation.MainNavigationEventHandler
import permissions.LocationPermissionChecker
import app.resources.ViewIds
import results.PlaceResult
import results.SearchSuggestion
import search.CompletionCallback
import search.PlacesSearcher
import search.ResponseInfo
import search.SearchRequest
import search.SearchTask
import search.SearchTaskFactory
import search.SuggestionSearchCallback
import javax.inject.Inject

/**
 * As a StatusViews.RefreshListener, the sheet answers a refresh request by asking the view model
 * to refresh the location.
 */
class NearbyZonesBottomSheet : BaseToolbarController(), StatusViews.RefreshListener {

  private lateinit var viewManager: RecyclerView.LayoutManager
  private lateinit var recyclerView: RecyclerView
  private lateinit var zonesViewAdapter: ZonesAdapter
  private lateinit var searchSuggestion: ConstraintLayout
  private lateinit var failureEmptyState: ConstraintLayout

  private lateinit var searchEditText: EditText
  private var searchHereButton: Button? = null
  private var retryButton: Button? = null
  private var progressBar: View? = null
  private var failureView: View? = null
  private var noResultsView: View? = null

  /**
   * These four fields stay null unless setupAdapters ran in onCreate, which happens only when
   * location permission was already granted. Every use goes through a safe call, so without them
   * address searches and suggestions do nothing.
   */
  private var recentHistoryAdapter: NearbySuggestionsAdapter2? = null
  private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
  /**
   * When non-null, this holds the zones, suggestions and recent-history adapters in that order.
   * setupRecyclerView falls back to zonesViewAdapter alone when it is null.
   */
  private var concatAdapter: ConcatAdapter? = null
  private var suggestionsAdapter: NearbySuggestionsAdapter? = null
  private var placesSearcher: PlacesSearcher? = null
  /**
   * Holds the handle from the most recent placesSearcher.search call, replaced on every address
   * query. It is cancelled only in onDestroy.
   */
  private var pendingSearch: SearchTask? = null
  private var historyProvider: HistoryProvider? = null

  @Inject lateinit var findParkingViewModel: FindParkingViewModel
  @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

  /**
   * A SUCCESS with null data changes nothing. A SUCCESS with data clears the suggestion rows and
   * detaches recent history, but only when both adapters exist, so the list shows zones alone. A
   * null servicesEnabled value counts as false. An empty zone list leads to the no-results state.
   */
  private val zonesObserver: Observer<Resource<List<Zone>>> = Observer { it ->
    when (it.status) {
      Status.SUCCESS -> {
        it.data?.let { zones ->
          val suggestions = suggestionsAdapter
          val recents = recentHistoryAdapter
          if (suggestions != null && recents != null) {
            suggestions.submit(null)
            concatAdapter?.removeAdapter(recents)
          }
          val enabled = findParkingViewModel.servicesEnabled.value ?: false
          zonesViewAdapter.setServicesEnabled(enabled)
          zonesViewAdapter.setZones(zones)
          findParkingViewModel.setLoading(false)
          if (zones.isEmpty()) {
            setContentState(isList = false, isFailureEmpty = true, isFailure = false, isLoading = false)
          } else {
            setContentState(isList = true, isFailureEmpty = false, isFailure = false, isLoading = false)
          }
        }
      }
      Status.ERROR -> {
        setContentState(isList = false, isFailureEmpty = false, isFailure = true, isLoading = false)
      }
      Status.LOADING -> {
        setContentState(isList = false, isFailureEmpty = false, isFailure = false, isLoading = true)
      }
    }
  }

  /**
   * Resets searchMode to FILTER every time the controller is created, before the mode observer is
   * attached.
   */
  override fun onCreate(savedViewState: Bundle?) {
    super.onCreate(savedViewState)
    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
    findParkingViewModel.searchMode.value = SearchMode.FILTER
    findParkingViewModel.zonesResource.reObserve(this, zonesObserver)
    findParkingViewModel.bottomSheetMode.observe(this, focusObserver)
    findParkingViewModel.searchMode.observe(this, modeObserver)

    val cityName = findParkingViewModel.getCityName(activity as Context)
    zonesViewAdapter = ZonesAdapter(cityName)

    // Zone taps arrive as a stream from the adapter. The subscription is kept in disposables so it
    // is released along with them.
    disposables.addDisposable(zonesViewAdapter.zoneSelections.subscribe { zone ->
      onZoneSelected(zone)
    })

    // Permission is checked only once, here. If it is granted later, the suggestion adapters and
    // places searcher are not built for this instance.
    if (findParkingViewModel.permissionGranted.value == true) {
      setupAdapters()
    }
  }

  override fun onDestroy() {
    // Stops the outstanding address search request held in pendingSearch.
    pendingSearch?.cancel()
    super.onDestroy()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedViewState: Bundle?): View {
    return inflater.inflate(R.layout.view_nearby_zones_bottom_sheet_content, container, false)
  }

  override fun onViewCreated(view: View, savedViewState: Bundle?) {
    super.onViewCreated(view, savedViewState)
    // bindViews must run first, because setupRecyclerView and setupSearchField read the lateinit
    // searchEditText and searchSuggestion and would throw if those were unset.
    bindViews(view)
    setupRecyclerView(view)
    setupSearchField(view)
    waitForLayout(view)
  }

  override fun onRefresh() {
    findParkingViewModel.refreshLocation()
  }

  /**
   * Besides attaching the adapter, this replays whatever text is already in the field when the
   * view is built, and otherwise shows the view model's current zones right away.
   */
  private fun setupRecyclerView(view: View) {
    viewManager = LinearLayoutManager(activity as Context)

    recyclerView = view.findViewById<RecyclerView>(R.id.recyclerNearbyZones).apply {
      layoutManager = viewManager
      adapter = concatAdapter ?: zonesViewAdapter
      itemAnimator = null
    }

    // Initial set
    if (searchEditText.text.isNotEmpty()) {

      // All-digit text filters the nearby zones by number; anything else is treated as an address.
      if (TextUtils.isDigitsOnly(searchEditText.text)) {
        findParkingViewModel.filterNearbyZones(searchEditText.text.toString())
      } else {
        searchByAddress(searchEditText.text.toString())
      }

      val cancelButton = view.findViewById<Button>(ViewIds.cancelSearch)
      cancelButton.visibility = View.VISIBLE
      showSearchSuggestion(true, searchEditText.text.toString())
    } else {
      // If zonesResource has no value or no data yet, nothing is set here, and the content state
      // waits for zonesObserver.
      findParkingViewModel.zonesResource.value?.data?.let {
        zonesViewAdapter.setZones(it)
        if (it.isEmpty()) {
          setContentState(isList = false, isFailureEmpty = true, isFailure = false, isLoading = false)
        } else {
          setContentState(isList = true, isFailureEmpty = false, isFailure = false, isLoading = false)
        }
      }
    }
  }

  private fun setupSearchField(view: View) {
    view.findViewById<Button>(ViewIds.cancelSearch).setOnClickListener {
      cancelSearch()
      analytics.logEvent("find_parking_search_field_cancel")
    }

    // A touch expands the sheet. A touch in the rightmost strip, the width minus five times the
    // right padding, acts as the clear control. For example, with a width of 400 and paddingRight
    // of 16, any x at or above 320 cancels the search. Returning false lets the EditText still
    // handle the touch for the cursor and keyboard.
    searchEditText.setOnTouchListener { v, event ->
      findParkingViewModel.setBottomSheetMode(BottomSheetBehavior.STATE_EXPANDED)
      v.requestFocus()
      if (event.x >= v.width - v.paddingRight * 5.0) {
        cancelSearch()
      } else {
        analytics.logEvent("find_parking_search_field_tapped")
      }
      return@setOnTouchListener false
    }

    // Tapping the suggestion row submits the raw field text to the view model as a search.
    searchSuggestion.setOnClickListener {
      findParkingViewModel.submitSearch(searchEditText.text.toString())
      analytics.logEvent("find_parking_search_field_value_searched",
        bundleOf(Pair("SearchedValue", searchEditText.text)))
    }

    searchEditText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      // This fires on every edit, including the setText("") in cancelSearch, so clearing the field
      // runs the filter path as well.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        s?.let { searchQuery ->
          if (searchQuery.isNotEmpty()) {
            showSearchSuggestion(true, searchQuery.toString())
          } else {
            showSearchSuggestion(false)
          }

          // TextUtils.isDigitsOnly is true for an empty sequence, so clearing the field (including
          // via cancelSearch) goes to filterNearbyZones("") rather than to an address search.
          if (TextUtils.isDigitsOnly(searchQuery)) {
            findParkingViewModel.filterNearbyZones(searchQuery.toString())
          } else {
            searchByAddress(searchQuery.toString())
          }
        }
      }
    })
  }

  /**
   * Clearing the text fires the watcher, which hides the suggestion row again and calls
   * filterNearbyZones("").
   */
  private fun cancelSearch() {
    // searchMode goes back to FILTER before the text is cleared, so any content state that follows
    // from the watcher's filter call reads FILTER. Focus is cleared last so the field stays
    // cleared while it loses focus.
    view?.findViewById<Button>(ViewIds.cancelSearch)?.visibility = View.GONE
    findParkingViewModel.searchMode.value = SearchMode.FILTER
    findParkingViewModel.setBottomSheetMode(BottomSheetBehavior.STATE_HALF_EXPANDED)
    showSearchSuggestion(false)
    searchEditText.setText("")
    searchEditText.clearFocus()
  }

  /**
   * The default empty query is only meaningful when hiding. Hiding leaves the cancel button as it
   * is; only cancelSearch hides it.
   */
  private fun showSearchSuggestion(showSuggestions: Boolean, query: String = "") {
    if (showSuggestions) {
      view?.findViewById<Button>(ViewIds.cancelSearch)?.visibility = View.VISIBLE
      view?.findViewById<TextView>(ViewIds.nearbyTitle)?.visibility = View.VISIBLE
      searchSuggestion.visibility = View.VISIBLE
      searchSuggestion.findViewById<TextView>(R.id.textZoneSearchString)?.text =
        buildSearchPrompt(query)
    } else {
      searchSuggestion.visibility = View.GONE
      view?.findViewById<TextView>(ViewIds.nearbyTitle)?.visibility = View.GONE
    }
  }

  /**
   * The input type is set to plain text only when permission is granted; otherwise the layout's
   * own input type stays. The search-here button lives in the map fragment's view, so it is wired
   * only if that view exists at this point.
   */
  private fun bindViews(view: View) {
    searchEditText = view.findViewById<TextInputEditText>(ViewIds.searchZonesEditText)
    if (findParkingViewModel.permissionGranted.value == true) {
      searchEditText.inputType = InputType.TYPE_CLASS_TEXT
    }
    progressBar = view.findViewById<ProgressBar>(ViewIds.progressBar)
    // Two lookups: first the container with ViewIds.searchZoneSuggestions, then the inner view
    // with R.id.searchZoneSuggestions inside it.
    searchSuggestion = view.findViewById<ConstraintLayout>(ViewIds.searchZoneSuggestions)
      .findViewById(R.id.searchZoneSuggestions)
    failureEmptyState = view.findViewById(R.id.failureEmptyState)
    failureView = failureEmptyState.findViewById<LinearLayout>(ViewIds.failureView)
    noResultsView = failureEmptyState.findViewById<LinearLayout>(ViewIds.noResultsView)
    retryButton = failureEmptyState.findViewById(ViewIds.retryButton)
    val cityName = findParkingViewModel.getCityName(activity as Context)
    view.findViewById<TextView>(ViewIds.nearbyTitle)?.text =
      getString(R.string.nearby_location_type, cityName)
    view.findViewById<TextInputEditText>(ViewIds.searchZonesEditText)
      .hint = getString(R.string.search_location_type, cityName)
    val mapView = getMapFragmentView()
    mapView?.let {
      searchHereButton = it.findViewById(R.id.searchHereButton)
      setupSearchHereButton()
    }
  }

  /**
   * The lint warning is suppressed because permission is checked at runtime. With permission, the
   * fused client's last known location is used, and a null location is ignored. Without
   * permission, the location the view model already holds is sent again, if there is one.
   */
  @SuppressLint("MissingPermission")
  private fun setupSearchHereButton() {
    searchHereButton?.setOnClickListener {
      findParkingViewModel.setBottomSheetMode(BottomSheetBehavior.STATE_HALF_EXPANDED)
      if (LocationPermissionChecker.hasLocationPermission(context)) {
        fusedLocationProviderClient.lastLocation.addOnSuccessListener {
          it?.let { location -> onUserLocation(location) }
        }
      } else {
        findParkingViewModel.location.value?.let {
          findParkingViewModel.onUserLocation(it)
        }
      }
    }
  }

  /**
   * selectZone runs both before and after the index check. A zoneIndex of 5 becomes 6; any other
   * index is left as it is. The sheet then shows the filter and switches the screen state to the
   * zone details sheet.
   */
  private fun onZoneSelected(zone: Zone) {
    findParkingViewModel.selectZone(zone.id)
    if (findParkingViewModel.zoneIndex.value == 5) {
      findParkingViewModel.setZoneIndex(6)
    }
    findParkingViewModel.selectZone(zone.id)
    findParkingViewModel.setFilterVisible(true)
    findParkingViewModel.setScreenState(FindParkingViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
  }

  /**
   * Besides returning the failure title, this rebinds the retry button for the mode. SEARCH
   * refreshes the location. FILTER resubmits non-blank text or re-sends the stored location.
   * SEARCH_BY_ADDRESS reruns the address search. It is called only when setContentState shows a
   * failure, so the retry action always matches the mode at that moment.
   */
  private fun retryPrompt(mode: SearchMode): String {
    return when (mode) {
      SearchMode.SEARCH -> {
        retryButton?.setOnClickListener {
          findParkingViewModel.refreshLocation()
        }
        getString(R.string.nearby_zones_failure)
      }
      SearchMode.FILTER -> {
        retryButton?.setOnClickListener {
          if (!searchEditText.text.isBlank()) {
            findParkingViewModel.submitSearch(searchEditText.text.toString())
            analytics.logEvent("find_parking_search_field_value_searched",
              bundleOf(Pair("SearchedValue", searchEditText.text)))
          } else {
            findParkingViewModel.location.value?.let {
              findParkingViewModel.onUserLocation(it)
            }
          }
        }
        val cityName = findParkingViewModel.getCityName(activity as Context)
        "Your request for $cityName \"${searchEditText.text}\" has failed."
      }
      SearchMode.SEARCH_BY_ADDRESS -> {
        retryButton?.setOnClickListener {
          searchByAddress(searchEditText.text.toString())
        }

        val cityName = findParkingViewModel.getCityName(activity as Context)
        "Your request for $cityName \"${searchEditText.text}\" has failed."
      }
    }
  }

  private val focusObserver = Observer<Int> {
    // Any state other than half-expanded drops focus. The isInitialized check is needed because this
    // observer is attached in onCreate, before bindViews sets searchEditText.
    if (it != null && it != BottomSheetBehavior.STATE_HALF_EXPANDED && ::searchEditText.isInitialized) {
      searchEditText.clearFocus()
    }
  }

  /**
   * view can be null while no view exists, so the title lookup is a safe call. SEARCH and FILTER
   * share the city-specific title.
   */
  private val modeObserver = Observer<SearchMode> {
    val title = view?.findViewById<TextView>(ViewIds.nearbyTitle)
    when (it) {
      SearchMode.SEARCH,
      SearchMode.FILTER -> {
        title?.text =
          getString(R.string.nearby_location_type, findParkingViewModel.getCityName(activity as Context))
      }
      SearchMode.SEARCH_BY_ADDRESS -> {
        title?.text = getString(R.string.search_suggestions)
      }
    }
  }

  private fun onUserLocation(location: Location) {
    findParkingViewModel.onUserLocation(location)
  }

  /**
   * recentHistoryAdapter starts inside concatAdapter. zonesObserver removes it, and searchCallback
   * adds it back only when the stored history is not empty.
   */
  private fun setupAdapters() {
    placesSearcher = SearchTaskFactory.createPlacesSearcher()
    historyProvider = SearchTaskFactory.serviceProvider().historyProvider()
    suggestionsAdapter = NearbySuggestionsAdapter()
    disposables.addDisposable(suggestionsAdapter?.zoneSelections?.subscribe { suggestion ->
      retrieveSuggestion(suggestion)
    })
    recentHistoryAdapter = NearbySuggestionsAdapter2(
      getString(R.string.search_recent_history))
    disposables.addDisposable(recentHistoryAdapter?.zoneSelections?.subscribe { suggestion ->
      onRecentItemSelected(suggestion)
    })
    concatAdapter = ConcatAdapter(zonesViewAdapter, suggestionsAdapter, recentHistoryAdapter)
  }

  /**
   * Heights are known only after layout, so a one-shot global layout listener is used. It removes
   * itself before doing any work, so later layout passes do not send the zoom again. For example,
   * a 900 px sheet with a 120 px header passes 780 to both setSearchZoom and setZoomLevel.
   */
  private fun waitForLayout(view: View) {
    val vto = view.viewTreeObserver
    vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val viewHeight = view.height - view.findViewById<FrameLayout>(ViewIds.bottomSheetHeader).height
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        findParkingViewModel.setSearchZoom(viewHeight)
        findParkingViewModel.setZoomLevel(viewHeight)
      }
    })
  }

  private fun searchByAddress(query: String) {
    // Asks for at most 10 suggestions with a requestDebounce of 500. The results arrive in
    // searchCallback.
    pendingSearch = placesSearcher?.search(query, SearchRequest(limit = 10, requestDebounce = 500), searchCallback)
    // The suggestion row is hidden, the mode changes, and the spinner shows until searchCallback
    // reports back.
    searchSuggestion.visibility = View.GONE
    findParkingViewModel.searchMode.value = SearchMode.SEARCH_BY_ADDRESS
    setContentState(isList = false, isFailureEmpty = false, isFailure = false, isLoading = true)
  }

  private fun retrieveSuggestion(suggestion: SearchSuggestion) {
    placesSearcher?.select(suggestion, searchCallback)
  }

  /**
   * A recent entry without a coordinate is ignored.
   */
  private fun onRecentItemSelected(suggestion: RecentSuggestion) {
    suggestion.coordinate?.let { findParkingViewModel.onMapPoint(it) }
  }

  /**
   * onSuggestions clears the zone rows and shows the place suggestions. It then loads recent
   * history asynchronously, and non-empty history is attached below the suggestions. The content
   * state depends only on whether suggestions is empty, so an empty result shows the
   * no-suggestions prompt for SEARCH_BY_ADDRESS. The analytics event records the query and whether
   * anything was found.
   */
  private val searchCallback = object : SuggestionSearchCallback {
    override fun onSuggestions(suggestions: List<SearchSuggestion>, responseInfo: ResponseInfo) {
      zonesViewAdapter.submit(null)
      suggestionsAdapter?.submit(suggestions)
      historyProvider?.getAll(object : CompletionCallback<List<RecentSuggestion>> {
        override fun onComplete(result: List<RecentSuggestion>) {
          if (result.isEmpty()) {
            return
          }
          val concat = concatAdapter
          val recents = recentHistoryAdapter
          if (concat != null && recents != null) {
            concat.addAdapter(recents)
          }
          recentHistoryAdapter?.submit(result)
        }

        override fun onError(e: Exception) {}
      })
      findParkingViewModel.setLoading(false)
      analytics.logEvent("find_parking_search_request",
        bundleOf("searched_value" to responseInfo.requestOptions.query,
          "is_value_found" to (suggestions.isNotEmpty()).toString()))
      if (suggestions.isEmpty()) {
        setContentState(isList = false, isFailureEmpty = true, isFailure = false, isLoading = false)
      } else {
        setContentState(isList = true, isFailureEmpty = false, isFailure = false, isLoading = false)
      }
    }

    // A chosen place with a coordinate moves the map. cancelSearch then clears the text and
    // returns to FILTER mode.
    override fun onResult(suggestion: SearchSuggestion, result: PlaceResult, responseInfo: ResponseInfo) {
      result.coordinate?.let {
        findParkingViewModel.onMapPoint(it)
      }
      cancelSearch()
    }

    override fun onResults(suggestion: SearchSuggestion, result: List<PlaceResult>, responseInfo: ResponseInfo) {
    }

    // Shows the failure view. In SEARCH_BY_ADDRESS mode, retryPrompt wires retry to rerun the
    // address search.
    override fun onError(ex: Exception) {
      setContentState(isList = false, isFailureEmpty = false, isFailure = true, isLoading = false)
    }
  }

  /**
   * Flags are checked in priority order: list, then empty, then failure, then loading, and all
   * false falls back to the list. The progress bar and the failure and no-results views are hidden
   * before the guard. The guard then returns early if the RecyclerView or the failure container is
   * not bound yet, which can happen when an observer fires before the view exists.
   */
  private fun setContentState(isList: Boolean, isFailureEmpty: Boolean, isFailure: Boolean,
    isLoading: Boolean) {
    progressBar?.visibility = View.GONE
    failureView?.visibility = View.GONE
    noResultsView?.visibility = View.GONE

    if (!::recyclerView.isInitialized || !::failureEmptyState.isInitialized) return

    recyclerView.visibility = View.GONE
    failureEmptyState.visibility = View.GONE

    when {
      isList -> {
        recyclerView.visibility = View.VISIBLE
        // The nearby title is shown with the list only in SEARCH mode.
        if (findParkingViewModel.searchMode.value == SearchMode.SEARCH) {
          view?.findViewById<TextView>(ViewIds.nearbyTitle)?.visibility = View.VISIBLE
        }
      }
      isFailureEmpty -> {
        failureEmptyState.visibility = View.VISIBLE
        // SEARCH_BY_ADDRESS and SEARCH both put the field text into the prompt. FILTER or a null
        // mode uses the map message with only the city name.
        val prompt = when (findParkingViewModel.searchMode.value) {
          SearchMode.SEARCH_BY_ADDRESS -> {
            getString(R.string.no_suggestions_found, searchEditText.text)
          }
          SearchMode.SEARCH -> {
            val cityName = findParkingViewModel.getCityName(activity as Context)
            getString(R.string.no_results_found_number,
              cityName, searchEditText.text)
          }
          else -> {
            val cityName = findParkingViewModel.getCityName(activity as Context)
            getString(R.string.no_results_found_map, cityName)
          }
        }
        noResultsView?.findViewById<TextView>(ViewIds.noResultsText)?.text = prompt
        noResultsView?.visibility = View.VISIBLE
        view?.findViewById<TextView>(ViewIds.nearbyTitle)?.visibility = View.GONE
      }
      isFailure -> {
        failureEmptyState.visibility = View.VISIBLE
        // With a null searchMode there is no prompt, and the retry button keeps whatever click
        // action it had before.
        val prompt = findParkingViewModel.searchMode.value?.let { retryPrompt(it) }
        failureView?.findViewById<TextView>(ViewIds.failureTitle)?.text = prompt
        failureView?.visibility = View.VISIBLE
      }
      isLoading -> {
        progressBar?.visibility = View.VISIBLE
      }
      else -> {
        recyclerView.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Finds the fragment tagged "f0" through the activity's fragment manager. Returns its view, or
   * null if there is no activity, the fragment is missing, or it has no view yet.
   */
  private fun getMapFragmentView(): View? {
    activity?.supportFragmentManager?.let { fs ->
      fs.findFragmentByTag("f0")?.let {
        return it.view
      }
    }

    return null
  }

  /**
   * For example, a city name of Springfield and a query of 12 give: Search for Springfield "12".
   */
  private fun buildSearchPrompt(query: String): String {
    val cityName = findParkingViewModel.getCityName(activity as Context)
    return "Search for $cityName \"$query\""
  }

  /**
   * FILTER is set on create and on cancel, and SEARCH_BY_ADDRESS is set by searchByAddress. The
   * mode picks the title, the empty and failure prompts, and the retry action.
   */
  enum class SearchMode {
    FILTER,
    SEARCH,
    SEARCH_BY_ADDRESS
  }

  companion object
}
