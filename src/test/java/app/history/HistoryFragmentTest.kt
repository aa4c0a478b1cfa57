/*
 * Runs the account's parking-history screen against a backend holding three 60-minute sessions,
 * two of them shifted into the past. The test checks that only the ended sessions are listed. It
 * then checks that tapping a row opens SessionDetailController showing that zone.
 */
package app.history

import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.parking.session.SessionDetailController
import backend.BackendServer
import backend.BackendServer.RateBlock
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun accountHistoryListsEndedSessionsAndARowOpensItsDetails() {
        val userId = AppDriver.signIn(backend)
        val block = RateBlock("Hourly", "variable", 120, 60, 2.00)
        val zones = listOf("501", "502", "503").map { backend.addZone(it, "Lot $it", "single", 41.03, -73.76, block) }
        val sessions = zones.map { AppDriver.park(it, 60) }
        // shiftSession takes minutes: 24 * 60 = 1440 moves the first session a full day back.
        backend.shiftSession(userId, sessions[0], 24 * 60)
        backend.shiftSession(userId, sessions[1], 90) // ended half an hour ago; the third still runs

        val activity = AccountScreens.open(AccountScreens.accountTab(), "Parking history")
        val history = AccountScreens.await(activity, HistoryFragment::class.java)
        assertTrue(waitFor { texts(activity).containsAll(listOf("Zone 501", "Zone 502")) })
        // Checked once after the wait rather than polled: the session still running must be
        // missing from the list.
        assertFalse(texts(activity).toString(), "Zone 503" in texts(activity))

        assertTrue(AppDriver.clickText(history.view!!, "Zone 502"))
        AccountScreens.await(activity, SessionDetailController::class.java)
        // The detail screen must show the zone number at the end of one of its texts.
        assertTrue(waitFor { texts(activity).any { it.endsWith(" 502") } })
    }
}
