/*
 * Feeds ParkingReducer single actions on hand-built view states and checks the screen, error and
 * fields it returns, with no UI or backend. The cases follow the create-session steps: zone
 * lookup, zone availability, space lookup, rate loading, error handling and changing space. Zones
 * are parsed from small JSON strings, so only id, number, type and the open flag are set.
 */
package parking.reducer

import com.google.gson.Gson
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.zone.Zone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import parking.reducer.CreateSessionViewModel.Screen
import parking.reducer.CreateSessionViewModel.ViewState
import parking.reducer.CreateSessionViewModel.ViewState.ErrorType
import parking.reducer.ParkingReducer.ErrorAction
import parking.reducer.ParkingReducer.ErrorDetails

class ParkingReducerTest {
    private val reducer = ParkingReducer()

    /**
     * The zone number is the id as text, and open defaults to true.
     */
    private fun zone(id: Long, type: String, open: Boolean = true): Zone =
        Gson().fromJson("""{"id":$id,"number":"$id","type":"$type","is_open":$open}""", Zone::class.java)

    @Test
    fun zoneNumberLeadsToAvailabilityThenToTheStepOfTheZoneType() {
        val start = ViewState()
        // An empty lookup gives ZONE_NOT_FOUND and stays on ENTER_ZONE. Two matches go to
        // MULTI_ZONE_OPTION, and a single match goes to CHECK_ZONE_AVAILABILITY.
        reducer.reduce(start, ParkingReducer.FetchUserEnteredZoneLoaded(emptyList())).let {
            assertEquals(ErrorType.ZONE_NOT_FOUND, it.error)
            assertEquals(Screen.ENTER_ZONE, it.screen)
        }
        assertEquals(Screen.MULTI_ZONE_OPTION,
            reducer.reduce(start, ParkingReducer.FetchUserEnteredZoneLoaded(listOf(zone(1, "lpn"), zone(2, "lpn")))).screen)
        val picked = reducer.reduce(start, ParkingReducer.FetchUserEnteredZoneLoaded(listOf(zone(1, "space"))))
        assertEquals(Screen.CHECK_ZONE_AVAILABILITY, picked.screen)
        // An open space zone goes on to FETCH_SPACES. A closed one returns to ENTER_ZONE with
        // ZONE_IS_CLOSED.
        assertEquals(Screen.FETCH_SPACES, reducer.reduce(picked, ParkingReducer.CheckZoneAvailabilityLoaded(zone(1, "space"))).screen)
        reducer.reduce(picked, ParkingReducer.CheckZoneAvailabilityLoaded(zone(1, "space", open = false))).let {
            assertEquals(ErrorType.ZONE_IS_CLOSED, it.error)
            assertEquals(Screen.ENTER_ZONE, it.screen)
        }
        // An lpn zone skips spaces and goes to FETCH_VEHICLES instead.
        val lpn = start.copy(selectedZone = zone(3, "lpn"))
        assertEquals(Screen.FETCH_VEHICLES, reducer.reduce(lpn, ParkingReducer.CheckZoneAvailabilityLoaded(zone(3, "lpn"))).screen)
    }

    @Test
    fun spaceAndRateResultsMoveOnOrBack() {
        // Starts at ENTER_SPACE with skipSpaceAvailabilityCheck set. An open space then goes to
        // FETCH_RATES, while a closed one stays with SPACE_CLOSED.
        val atSpace = ViewState(selectedZone = zone(1, "space"), screen = Screen.ENTER_SPACE, skipSpaceAvailabilityCheck = true)
        assertEquals(Screen.FETCH_RATES, reducer.reduce(atSpace, ParkingReducer.FetchUserEnteredSpaceLoaded(Space(5, "5", true))).screen)
        reducer.reduce(atSpace, ParkingReducer.FetchUserEnteredSpaceLoaded(Space(5, "5", false))).let {
            assertEquals(ErrorType.SPACE_CLOSED, it.error)
            assertEquals(Screen.ENTER_SPACE, it.screen)
        }
        // A default Rate moves to ENTER_RATE. One with hasValidRates false gives
        // FETCH_RATES_FAILED and clears the selected zone.
        val rated = reducer.reduce(atSpace, ParkingReducer.FetchRatesLoaded(Rate()))
        assertEquals(Screen.ENTER_RATE, rated.screen)
        reducer.reduce(rated, ParkingReducer.FetchRatesLoaded(Rate(hasValidRates = false))).let {
            assertEquals(ErrorType.FETCH_RATES_FAILED, it.error)
            assertNull(it.selectedZone)
        }
        // A server error goes back to the zone's entry step; other errors offer a fresh rate.
        assertEquals(Screen.ENTER_SPACE,
            reducer.reduce(rated, ErrorAction(ErrorDetails(ErrorType.FETCH_RATES_FAILED, 503))).screen)
        // The same error type with status 404 instead of 503 gives ENTER_RATE_QUOTE_EXPIRED.
        assertEquals(Screen.ENTER_RATE_QUOTE_EXPIRED,
            reducer.reduce(rated, ErrorAction(ErrorDetails(ErrorType.FETCH_RATES_FAILED, 404))).screen)
        // A quote failure with status 400 and a message stays on ENTER_RATE and sets showedQuote.
        reducer.reduce(rated, ErrorAction(ErrorDetails(ErrorType.FETCH_QUOTE_FAILED, 400, "Zone closed"))).let {
            assertEquals(Screen.ENTER_RATE, it.screen)
            assertTrue(it.showedQuote)
        }
        // Changing to a null space goes back to FETCH_SPACES and drops the loaded rate.
        val changed = reducer.reduce(rated, ParkingReducer.ChangeSpace(null))
        assertEquals(Screen.FETCH_SPACES, changed.screen)
        assertNull(changed.rate)
    }
}
