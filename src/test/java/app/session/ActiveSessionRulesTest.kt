/*
 * Checks session storage and the active-sessions reducer. The first test saves sessions, parsed
 * from backend-style JSON, into an in-memory Room ParkingDb and reads the active, expired and full
 * lists back through LiveData. The second feeds ActiveSessionReducer a series of actions and
 * checks the view state after each one, including the quick-park suggestions.
 */
package app.session

import androidx.lifecycle.LiveData
import androidx.room.Room
import app.AppDriver
import io.parking.core.data.api.GsonFactory
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.session.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class ActiveSessionRulesTest {

    /** A session in zone [zoneId] and vehicle [vehicleId] from [start] to [end], as the backend sends it. */
    private fun session(id: Long, start: OffsetDateTime, end: OffsetDateTime, zoneId: Long = 5, vehicleId: Long? = 7): Session =
        GsonFactory.create().fromJson("""{"id":$id,"currency":"USD","total":1.5,"user_id":1, "fees":[], "transactions":[],
            "start_time":"$start","end_time":"$end","vehicle":${vehicleId?.let { """{"id":$it}""" }},
            "zone":{"id":$zoneId,"uuid":"u","number":"50$zoneId","name":"Lot","type":"lpn","time_zone":"America/New_York"}}""",
            Session::class.java)

    /**
     * Observes the LiveData without an owner and waits until it emits a non-null value, which it
     * returns; the test fails if none comes.
     */
    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        observeForever { value = it }
        assertTrue(AppDriver.waitFor { value != null })
        return value!!
    }

    @Test
    fun activeAndExpiredQueriesSplitOnNowAcrossOffsets() {
        // Main-thread queries are allowed because the test calls the DAO directly on the main
        // thread.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ParkingDb::class.java)
            .allowMainThreadQueries().build()
        val dao = db.sessionDao()
        // Session 1 runs from an hour ago to 30 minutes ahead in -05:00. Session 2 ended a minute
        // ago in UTC. Session 3 runs from 10 minutes ago to 2 hours ahead in +09:00.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        val newYork = ZoneOffset.ofHours(-5)
        // Written in the zone's offset: as text "…T19:…-05:00" sorts before a UTC "…T23:…Z".
        dao.save(session(1, now.minusHours(1).withOffsetSameInstant(newYork), now.plusMinutes(30).withOffsetSameInstant(newYork)))
        dao.save(session(2, now.minusHours(3), now.minusMinutes(1)))
        dao.save(session(3, now.minusMinutes(10).withOffsetSameInstant(ZoneOffset.ofHours(9)), now.plusHours(2)))

        // Both sessions that span now are active despite their offsets, listed 3 before 1. Only
        // session 2 is expired, and the full list puts it last.
        assertEquals(listOf(3L, 1L), dao.getActiveSessions(OffsetDateTime.now()).await().map { it.id })
        assertEquals(listOf(2L), dao.getExpiredSessions().await().map { it.id })
        assertEquals(listOf(3L, 1L, 2L), dao.getSessions().await().map { it.id })
        // Saving the same id again replaces the row.
        dao.save(session(1, now.minusHours(2), now.minusMinutes(5)))
        // Session 1 now ended five minutes ago, so only session 3 stays active.
        assertEquals(listOf(3L), dao.getActiveSessions(OffsetDateTime.now()).await().map { it.id })
        db.close()
    }

    @Test
    fun reducerSortsActiveFirstAndSuggestsRepeatedSessionsForQuickPark() {
        val reducer = ActiveSessionReducer()
        val now = OffsetDateTime.now()
        val ended = session(1, now.minusHours(2), now.minusHours(1))
        val running = session(2, now.minusMinutes(10), now.plusMinutes(50))
        // The running session is listed before the ended one, and the loading flag stays set for a
        // SessionsLoading action.
        var state = reducer.reduce(ActiveSessionViewModel.ViewState(), ActiveSessionReducer.Actions.SessionsLoading(listOf(ended, running)))
        assertEquals(listOf(2L, 1L), state.activeSessions.map { it.id })
        assertTrue(state.activeSessionsLoading)
        // A null list keeps what is shown.
        state = reducer.reduce(state, ActiveSessionReducer.Actions.SessionsLoaded(null))
        // A null SessionsLoaded leaves both sessions in the state.
        assertEquals(2, state.activeSessions.size)

        // Same zone, vehicle and length twice: one suggestion; other lengths, zones or no vehicle: none.
        val repeat = session(3, now.minusDays(1).minusHours(2), now.minusDays(1).minusHours(1))
        val otherZone = session(4, now.minusDays(2).minusHours(2), now.minusDays(2).minusHours(1), zoneId = 6)
        val noVehicle = session(5, now.minusDays(3).minusHours(2), now.minusDays(3).minusHours(1), vehicleId = null)
        val noVehicle2 = session(6, now.minusDays(4).minusHours(2), now.minusDays(4).minusHours(1), vehicleId = null)
        state = reducer.reduce(state, ActiveSessionReducer.Actions.QuickParkLoaded(listOf(ended, running, repeat, otherZone, noVehicle, noVehicle2)))
        // Sessions 1, 2 and 3 all span an hour in zone 5 with vehicle 7, and together they give
        // the one suggestion, session 1. Zone 6 occurs once and the vehicle-less pair yields
        // nothing. Loading the suggestions clears their loading flag.
        assertEquals(listOf(1L), state.quickSessions.map { it.id })
        assertTrue(!state.quickSessionsLoading)

        state = reducer.reduce(state, ActiveSessionReducer.Actions.QuoteLoaded(ActiveSessionReducer.Actions.QuoteInfo(9, "Lot", "505", "ABC", true, false)))
        // QuoteLoaded stores the quote id; ClearQuote drops it, while smsEnabled still reads true.
        assertEquals(9L, state.quoteId)
        state = reducer.reduce(state, ActiveSessionReducer.Actions.ClearQuote())
        assertNull(state.quoteId)
        assertEquals(true, state.smsEnabled)
        state = reducer.reduce(state, ActiveSessionReducer.Actions.SingleZoneLoaded(null))
        // A missing single zone is reported as SINGLE_ZONE_CLOSED.
        assertEquals(ActiveSessionViewModel.ViewState.ErrorType.SINGLE_ZONE_CLOSED, state.errorType)
    }
}
