/*
 * Folds parking-session actions into a new CreateSessionViewModel.ViewState, stepping the screen
 * through zone, space, vehicle, rate and quote stages. Each action is a small data class wrapping
 * one payload in the shared Action base, and reduce switches on its class to return an updated
 * copy of the state. Most flows come in Loading/Loaded pairs, plus user picks and error actions,
 * which set a screen value marking the next stage and a fetched or checked flag. Errors are
 * wrapped in ErrorAction and routed to reduceError, which picks the screen and flags to reset for
 * each error type. Change actions rebuild a default state, carrying over only the app settings and
 * sometimes the selected zone.
 */
package parking.reducer

import android.location.Location
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import app.payment2.Action
import app.preferences.AppSettings
import parking.reducer.CreateSessionViewModel.Screen as Step
import parking.reducer.CreateSessionViewModel.ViewState as ParkingState

/**
 * Holds no fields, so one instance can reduce any number of states; every branch returns a copy or
 * a freshly built default state.
 */
internal class ParkingReducer {
    /**
     * Carries an ErrorDetails payload; reduce hands it to reduceError instead of handling it
     * inline.
     */
    data class ErrorAction(
      val errorWrapper: ErrorDetails
    ) : Action<ErrorDetails>(errorWrapper)
    /**
     * httpErrorCode defaults to 0 and is read only for FETCH_RATES_FAILED; errorMessage is read
     * only for FETCH_QUOTE_FAILED.
     */
    data class ErrorDetails(
      val error: ParkingState.ErrorType,
      val httpErrorCode: Int = 0,
      val errorMessage: String? = null
    )

    // Parking Actions
    data class PaymentCardFetched(val hasCard: Boolean) : Action<Boolean>(hasCard)

    ////////////////////////////////////////////////////////////
    /// EVENTS
    ////////////////////////////////////////////////////////////
    data class NextSpacePageLoaded(val gotPage: Boolean) : Action<Boolean>(gotPage)
    data class NextSpacePageLoading(val space: Space?) : Action<Space>(space)
    data class AppSettingsLoaded(val appSettings: AppSettings) : Action<AppSettings>(appSettings)
    data class NearbyZonesLoaded(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class NearbyZonesLoading(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class NearbyZonesUnavailable(val zone: Zone?) : Action<Zone>(zone)
    data class RecentZonesLoaded(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class RecentZonesLoading(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class LocationLoaded(val location: Location?) : Action<Location>(location)
    data class LocationPermissionUpdated(val enabled: Boolean) : Action<Boolean>(enabled)
    data class FetchUserEnteredZoneLoading(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class FetchUserEnteredZoneLoaded(val zones: List<Zone>?) : Action<List<Zone>>(zones)
    data class CheckZoneAvailabilityLoading(val availability: Zone?) : Action<Zone>(availability)
    data class CheckZoneAvailabilityLoaded(val availability: Zone?) : Action<Zone>(availability)
    data class UserSelectedZoneFromFindParking(val zone: Zone) : Action<Zone>(zone)
    data class UserPickedZone(val zone: Zone) : Action<Zone>(zone)
    data class UserPickedZoneByIdLoading(val zone: Zone?) : Action<Zone>(zone)
    data class UserPickedZoneByIdLoaded(val zone: Zone?) : Action<Zone>(zone)
    data class ChangeZone(val zone: Zone?) : Action<Zone>(zone)
    data class ZoneUnavailableInMultiZone(val zone: Zone? = null) : Action<Zone>(zone)
    data class CheckSpaceAvailabilityLoaded(val availability: Space?) : Action<Space>(availability)
    data class CheckSpaceAvailabilityLoading(val availability: Space?) : Action<Space>(availability)
    data class ShowLoadingSingleZone(val any: Any?) : Action<Any>(null)
    data class FetchSingleZoneLoading(val zone: Zone?) : Action<Zone>(zone)
    data class FetchSingleZoneLoaded(val zone: Zone?) : Action<Zone>(zone)
    data class ChangeSpace(val zone: Zone?) : Action<Zone>(zone)
    data class FetchSpacesLoaded(val spaces: List<Space>?) : Action<List<Space>>(spaces)
    data class FetchSpacesLoading(val spaces: List<Space>?) : Action<List<Space>>(spaces)
    data class FetchUserEnteredSpaceLoaded(val space: Space?) : Action<Space>(space)
    data class FetchUserEnteredSpaceLoading(val space: Space?) : Action<Space>(space)
    data class UserPickedSpace(val space: Space) : Action<Space>(space)
    data class FreeParkingCommunication(val space: Space?) : Action<Space>(space)
    data class ChangeVehicle(val zone: Zone?) : Action<Zone>(zone)
    data class FetchVehiclesLoaded(val vehicles: List<Vehicle>?) : Action<List<Vehicle>>(vehicles)
    data class FetchVehiclesLoading(val vehicles: List<Vehicle>?) : Action<List<Vehicle>>(vehicles)
    data class UserPickedVehicle(val vehicle: Vehicle) : Action<Vehicle>(vehicle)
    data class FetchRatesLoading(val rate: Rate?) : Action<Rate>(rate)
    data class FetchRatesLoaded(val rate: Rate?) : Action<Rate>(rate)
    data class FetchQuoteLoaded(val quote: Quote?) : Action<Quote>(quote)
    data class FetchQuoteLoading(val quote: Quote?) : Action<Quote>(quote)
    data class UserRequestedQuote(val zone: Zone?) : Action<Zone>(zone)
    data class UserNavigatedToPayment(val zone: Zone?) : Action<Zone>(zone)

  /**
   * Maps one action to the next state without side effects; an action class not listed falls
   * through to the else branch and returns the same state object.
   */
  fun reduce(
    state: ParkingState,
    action: Action<*>
  ): ParkingState {
    return when (action) {
      is AppSettingsLoaded -> {
        state.copy(
          appSettings = action.appSettings
        )
      }
      is NearbyZonesLoaded -> {
        // The unchecked cast throws if the action carries a null list, so this action expects a
        // non-null list even when it is empty.
        val zones = action.zones as List<Zone>
        // On the space-entry screen the zones are not stored and the screen is kept; only
        // resetInput is cleared.
        if (state.screen != Step.ENTER_SPACE) {
          state.copy(
            nearbyZones = zones,
            screen = Step.ENTER_ZONE,
            resetInput = false,
            nearbyZonesLoaded = true
          )
        } else {
          state.copy(
            resetInput = false
          )
        }
      }
      is NearbyZonesLoading,
      is RecentZonesLoading -> {
        state.copy(
          zonesLoading = true
        )
      }
      is NearbyZonesUnavailable -> {
        // Empties the nearby list and marks it not loaded while still returning to ENTER_ZONE, so
        // the zone step is shown without nearby suggestions.
        state.copy(
          nearbyZones = listOf(),
          screen = Step.ENTER_ZONE,
          resetInput = false,
          zonesLoading = true,
          nearbyZonesLoaded = false
        )
      }
      is RecentZonesLoaded -> {
        state.copy(
          recentZones = action.zones as List<Zone>,
          screen = Step.ENTER_ZONE,
          resetInput = false
        )
      }
      is FetchUserEnteredZoneLoaded -> {
        // Example: one match selects it and goes to CHECK_ZONE_AVAILABILITY, three matches go to
        // MULTI_ZONE_OPTION, and an empty or null list reports ZONE_NOT_FOUND.
        if (action.zones != null) {
          if (action.zones.isEmpty()) {
            state.copy(
              error = ParkingState.ErrorType.ZONE_NOT_FOUND,
              screen = Step.ENTER_ZONE
            )
          } else if (action.zones.size == 1) {
            state.copy(
              selectedZone = action.zones.first(),
              screen = Step.CHECK_ZONE_AVAILABILITY
            )
          } else {
            state.copy(
              multiOptionZones = action.zones,
              screen = Step.MULTI_ZONE_OPTION
            )
          }
        } else {
          state.copy(
            error = ParkingState.ErrorType.ZONE_NOT_FOUND,
            screen = Step.ENTER_ZONE
          )
        }
      }
      is UserSelectedZoneFromFindParking -> {
        // Unlike UserPickedZone, this branch goes straight to the fetch stage for the zone type
        // and does not pass through CHECK_ZONE_AVAILABILITY.
        state.copy(
          selectedZone = action.zone,
          screen = fetchStageFor(action.zone)
        )
      }
      is UserPickedZone -> {
        state.copy(
          selectedZone = action.zone,
          screen = Step.CHECK_ZONE_AVAILABILITY
        )
      }
      is UserPickedZoneByIdLoaded -> {
        // zoneByIdLoading is cleared on both branches, closing the flag that
        // UserPickedZoneByIdLoading sets.
        if (action.zone != null) {
          state.copy(
            selectedZone = action.zone,
            screen = Step.CHECK_ZONE_AVAILABILITY,
            zoneByIdLoading = false
          )
        } else {
          state.copy(
            error = ParkingState.ErrorType.ZONE_NOT_FOUND,
            screen = Step.ENTER_ZONE,
            zoneByIdLoading = false
          )
        }
      }
      is CheckZoneAvailabilityLoaded -> {
        if (action.availability != null) {
          // A zone counts as open if either its occupancy says open or its own isOpen flag is set.
          val zoneOpen = action.availability.occupancy?.open == true || action.availability.isOpen
          val nextStage =
            if (zoneOpen) {
              // The stage is chosen from the zone selected before this result, which must be
              // non-null or the !! throws; the returned availability then replaces it as
              // selectedZone.
              fetchStageFor(state.selectedZone!!)
            } else {
              Step.ENTER_ZONE
            }
          state.copy(
            selectedZone = action.availability,
            screen = nextStage,
            error = if (zoneOpen) ParkingState.ErrorType.NONE else ParkingState.ErrorType.ZONE_IS_CLOSED,
            zoneAvailabilityChecked = zoneOpen
          )
        } else {
          // A null result marks the check as done but leaves screen, error and selection
          // unchanged.
          state.copy(zoneAvailabilityChecked = true)
        }
      }
      is CheckZoneAvailabilityLoading -> {
        state.copy(zoneAvailabilityChecked = true)
      }
      is FetchSingleZoneLoaded,
      is FetchSingleZoneLoading -> {
        // Both classes take the same branch, reading the base value as a nullable Zone; a zone
        // moves to CHECK_ZONE_AVAILABILITY, and null only sets singleZoneFetched.
        val zone = action.value as Zone?
        if (zone != null) {
          state.copy(
            selectedZone = zone,
            screen = Step.CHECK_ZONE_AVAILABILITY,
            singleZoneFetched = true
          )
        } else {
          state.copy(singleZoneFetched = true)
        }
      }
      is FetchSpacesLoaded -> {
        // Results arriving after the screen has left FETCH_SPACES are dropped and the state is
        // returned as is.
        if (state.screen == Step.FETCH_SPACES) {
          if (action.spaces != null) {
            // resetInput is the inverse of newPageLoaded: after a page load with gotPage true the
            // input is kept, otherwise it is reset.
            state.copy(
              spaces = action.spaces,
              screen = Step.ENTER_SPACE,
              resetInput = !state.newPageLoaded,
              spacesFetched = true
            )
          } else {
            state.copy(spacesFetched = true)
          }
        } else {
          state
        }
      }
      is FetchSpacesLoading -> {
        state.copy(spacesFetched = true)
      }
      is NextSpacePageLoaded -> {
        // Sending the screen back to FETCH_SPACES with spacesFetched false lets the next
        // FetchSpacesLoaded pass the screen check above.
        state.copy(
          screen = Step.FETCH_SPACES,
          resetInput = false,
          spacesFetched = false,
          fetchingNextSpacePage = true,
          newPageLoaded = action.gotPage
        )
      }
      is FetchUserEnteredSpaceLoaded -> {
        if (action.space != null) {
          // With the check skipped, openness is decided here with the same rules as
          // CheckSpaceAvailabilityLoaded: open goes to FETCH_RATES, closed stays on ENTER_SPACE
          // with SPACE_CLOSED.
          if (state.skipSpaceAvailabilityCheck) {
            state.copy(
              selectedSpace = action.space,
              screen = if (action.space.isOpen) Step.FETCH_RATES else Step.ENTER_SPACE,
              error = if (action.space.isOpen) ParkingState.ErrorType.NONE else ParkingState.ErrorType.SPACE_CLOSED,
              spaceAvailabilityChecked = action.space.isOpen
            )
          } else {
            state.copy(
              selectedSpace = action.space,
              screen = Step.CHECK_SPACE_AVAILABILITY
            )
          }
        } else {
          state.copy(
            error = ParkingState.ErrorType.SPACE_NOT_FOUND,
            screen = Step.ENTER_SPACE
          )
        }
      }
      is FetchUserEnteredSpaceLoading -> {
        state.copy(resetInput = false)
      }
      is FetchVehiclesLoaded -> {
        if (action.vehicles != null) {
          // An empty vehicle list is stored as null, so later code sees no vehicles rather than an
          // empty list.
          state.copy(
            vehicles = if (action.vehicles.isEmpty()) null else action.vehicles,
            screen = Step.ENTER_VEHICLE,
            vehiclesFetched = true
          )
        } else {
          state.copy(vehiclesFetched = true)
        }

      }
      is CheckSpaceAvailabilityLoaded -> {
        // The availability is read from the action's base value
        val space = action.value
        // Example: an open space sets error NONE and moves to FETCH_RATES with the check marked
        // true; a closed one stays on ENTER_SPACE and leaves spaceAvailabilityChecked false.
        if (space != null) {
          state.copy(
            selectedSpace = space,
            screen = if (space.isOpen) Step.FETCH_RATES else Step.ENTER_SPACE,
            error = if (space.isOpen) ParkingState.ErrorType.NONE else ParkingState.ErrorType.SPACE_CLOSED,
            spaceAvailabilityChecked = space.isOpen
          )
        } else {
          state.copy(spaceAvailabilityChecked = true)
        }
      }
      is CheckSpaceAvailabilityLoading -> {
        // Clearing ratesFetched here means rates must be fetched again after any new space check.
        state.copy(
          spaceAvailabilityChecked = true,
          ratesFetched = false
        )
      }
      is FetchVehiclesLoading -> {
        state.copy(vehiclesFetched = true)
      }
      is FetchRatesLoaded,
      is FetchRatesLoading -> {
        // Both rate classes share this branch; a null rate only marks rates as fetched.
        val rate = action.value as Rate?
        if (rate != null) {
          if (!rate.hasValidRates) {
            // Invalid rates start over from a fresh state, keeping only the app settings
            ParkingState().copy(
              error = ParkingState.ErrorType.FETCH_RATES_FAILED,
              errorMessage = rate.closedReasonCode?.errorType,
              appSettings = state.appSettings
            )
          } else {
            // navigatedToPayment is cleared so the rate screen starts fresh for this rate.
            state.copy(
              rate = rate,
              screen = Step.ENTER_RATE,
              ratesFetched = true,
              navigatedToPayment = false
            )
          }
        } else {
          state.copy(ratesFetched = true)
        }
      }
      is UserPickedVehicle -> {
        // A picked vehicle always goes to FETCH_RATES and invalidates any earlier rates.
        state.copy(
          selectedVehicle = action.vehicle,
          screen = Step.FETCH_RATES,
          ratesFetched = false
        )
      }
      is UserPickedZoneByIdLoading -> {
        state.copy(zoneByIdLoading = true)
      }
      is UserPickedSpace -> {
        // spaceAvailabilityChecked is reset so the check for the newly picked space runs from
        // scratch.
        state.copy(
          selectedSpace = action.space,
          screen = Step.CHECK_SPACE_AVAILABILITY,
          spaceAvailabilityChecked = false
        )
      }
      is FreeParkingCommunication -> {
        // A found space is still selected but the screen stays on ENTER_SPACE with the
        // free-parking error instead of moving to rates.
        if (action.space != null) {
          state.copy(
            selectedSpace = action.space,
            screen = Step.ENTER_SPACE,
            error = ParkingState.ErrorType.FREE_PARKING_COMMUNICATION
          )
        } else {
          state.copy(
            error = ParkingState.ErrorType.SPACE_NOT_FOUND,
            screen = Step.ENTER_SPACE
          )
        }
      }
      is ChangeSpace -> {
        // Starts from a default state and keeps only the zone, app settings and a true zone check,
        // so every later selection is dropped.
        ParkingState().copy(
          selectedZone = state.selectedZone,
          screen = Step.FETCH_SPACES,
          zoneAvailabilityChecked = true,
          appSettings = state.appSettings
        )
      }
      is ChangeVehicle -> {
        // Same reset as ChangeSpace but aimed at FETCH_VEHICLES.
        ParkingState().copy(
          selectedZone = state.selectedZone,
          screen = Step.FETCH_VEHICLES,
          zoneAvailabilityChecked = true,
          appSettings = state.appSettings
        )
      }
      is ChangeZone -> {
        // Keeps only the app settings, which drops the zone and all later selections.
        ParkingState().copy(appSettings = state.appSettings)
      }
      is FetchQuoteLoaded,
      is FetchQuoteLoading -> {
        // A received quote moves to QUOTE_RECEIVED; null leaves the screen alone and only marks
        // the quote fetched.
        val quote = action.value as Quote?
        if (quote != null) {
          state.copy(
            quote = quote,
            screen = Step.QUOTE_RECEIVED,
            quoteFetched = true
          )
        } else {
          state.copy(quoteFetched = true)
        }
      }
      is PaymentCardFetched -> {
        state.copy(hasCard = action.hasCard, screen = Step.CARD_FETCHED)
      }
      is UserRequestedQuote -> {
        // Clearing quoteFetched and navigatedToPayment lets a new quote result be told apart from
        // an earlier one.
        state.copy(
          screen = Step.FETCH_QUOTE,
          quoteFetched = false,
          navigatedToPayment = false
        )
      }
      is ShowLoadingSingleZone -> {
        state.copy(
          screen = Step.ENTER_ZONE,
          resetInput = false
        )
      }
      is ZoneUnavailableInMultiZone -> {
        // Unlike ChangeZone, this keeps the rest of the state and only clears the selection and
        // the zone flags, with input reset.
        state.copy(
          selectedZone = null,
          screen = Step.ENTER_ZONE,
          resetInput = true,
          singleZoneFetched = false,
          zoneAvailabilityChecked = false
        )
      }
      is LocationLoaded -> {
        state.copy(location = action.location)
      }
      is LocationPermissionUpdated -> {
        // Only a granted permission moves to LOAD_ZONE_CONFIGURATION; a refusal returns an
        // unchanged copy.
        if (action.enabled) {
          state.copy(
            screen = Step.LOAD_ZONE_CONFIGURATION,
            zonesLoading = false
          )
        } else {
          state.copy()
        }
      }
      is UserNavigatedToPayment -> {
        // The screen is set back to ENTER_RATE with navigatedToPayment marking that the payment
        // step was opened.
        state.copy(
          screen = Step.ENTER_RATE,
          navigatedToPayment = true
        )
      }
      is ErrorAction -> reduceError(state, action)

      else -> state
    }
  }

  /**
   * Zone types "space" and "single" lead to the space step; every other type, including unknown
   * ones, leads to the vehicle step.
   */
  private fun enterStageFor(zone: Zone): Step =
    when (zone.type) {
      "space", "single" -> Step.ENTER_SPACE
      else -> Step.ENTER_VEHICLE
    }

  /**
   * Mirrors enterStageFor with the fetch stages, so both methods must agree on which zone types
   * use spaces.
   */
  private fun fetchStageFor(zone: Zone): Step =
    when (zone.type) {
      "space", "single" -> Step.FETCH_SPACES
      else -> Step.FETCH_VEHICLES
    }

  /**
   * Chooses, per error type, the screen to return to and the progress flags to clear so the failed
   * stage runs again.
   */
  private fun reduceError(
    state: ParkingState,
    action: ErrorAction
  ): ParkingState {
    // Only error is read here; the HTTP code and message are used by the rate and quote branches
    // below.
    val errorType = action.errorWrapper.error
    return when (errorType) {
      // Clears zoneByIdLoading so a failed lookup by id does not leave loading set.
      ParkingState.ErrorType.ZONE_NOT_FOUND -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_ZONE,
          zoneByIdLoading = false
        )
      }
      ParkingState.ErrorType.SPACE_CLOSED,
      ParkingState.ErrorType.SPACE_NOT_FOUND -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_SPACE
        )
      }
      // zoneAvailabilityChecked is cleared so the zone check can run again from the zone step.
      ParkingState.ErrorType.ZONE_AVAILABILITY_CHECK_FAILED -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_ZONE,
          zoneAvailabilityChecked = false
        )
      }
      ParkingState.ErrorType.SPACE_AVAILABILITY_CHECK_FAILED -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_SPACE,
          spaceAvailabilityChecked = false
        )
      }
      // A vehicle fetch failure returns to zone entry rather than vehicle entry, clearing both the
      // zone check and vehicle flags.
      ParkingState.ErrorType.FETCH_VEHICLES_FAILED -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_ZONE,
          zoneAvailabilityChecked = false,
          vehiclesFetched = false
        )
      }
      // Same reset as the vehicle failure, applied to the spaces flag.
      ParkingState.ErrorType.FETCH_SPACES_FAILED -> {
        state.copy(
          error = errorType,
          screen = Step.ENTER_ZONE,
          zoneAvailabilityChecked = false,
          spacesFetched = false
        )
      }
      ParkingState.ErrorType.FETCH_RATES_FAILED -> {
        // A 5xx response sends the user back to the entry step of the zone
        val serverError = action.errorWrapper.httpErrorCode in 500..599
        // Example: code 503 with a "space" zone gives ENTER_SPACE; code 404, or the default 0,
        // gives ENTER_RATE_QUOTE_EXPIRED. A 5xx code needs a non-null selectedZone.
        val nextStage =
          if (serverError) {
            enterStageFor(state.selectedZone!!)
          } else {
            Step.ENTER_RATE_QUOTE_EXPIRED
          }
        // All progress flags from space fetch through rates are cleared, and serverError records
        // which of the two stages was chosen.
        state.copy(
          error = errorType,
          screen = nextStage,
          resetInput = true,
          spacesFetched = false,
          vehiclesFetched = false,
          spaceAvailabilityChecked = false,
          ratesFetched = false,
          serverError = serverError
        )
      }
      ParkingState.ErrorType.FETCH_QUOTE_FAILED -> {
        // showedQuote is true only when the message contains the zone-closed error text; a null
        // message gives false.
        val showedQuote = action.errorWrapper.errorMessage?.contains(
          QuoteService.QuoteErrorType.ZONE_CLOSED.errorType) == true
        // Both rates and quote are marked unfetched, so returning to ENTER_RATE fetches them
        // again.
        state.copy(
          error = errorType,
          screen = Step.ENTER_RATE,
          errorMessage = action.errorWrapper.errorMessage,
          ratesFetched = false,
          quoteFetched = false,
          showedQuote = showedQuote
        )
      }
      // The three retry errors map to retryCount 1, 2 and 3, and they keep the current step.
      ParkingState.ErrorType.RETRY_FIRST -> {
        state.copy(
          error = errorType,
          resetInput = false,
          retryCount = 1
        )
      }
      ParkingState.ErrorType.RETRY_SECOND -> {
        state.copy(
          error = errorType,
          resetInput = false,
          retryCount = 2
        )
      }
      // RETURN_HOME is the third retry level and keeps the current screen like the other two.
      ParkingState.ErrorType.RETURN_HOME -> {
        state.copy(
          error = errorType,
          resetInput = false,
          retryCount = 3
        )
      }
      else -> state.copy(
        error = errorType
      )
    }
  }
}
