/*
 * Checks how HistoryAdapter groups sessions under month headers. Four sessions built from JSON
 * must give a header before each new month of each year. An empty list must give no rows.
 */
package app.history

import io.parking.core.data.api.GsonFactory
import io.parking.core.data.session.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryAdapterTest {

    /**
     * Builds a Session through the app's Gson setup from JSON in which only the id and the start
     * time vary; the end time equals the start.
     */
    private fun session(id: Long, start: String): Session =
        GsonFactory.create().fromJson("""{"id":$id,"currency":"USD","total":1.5,"user_id":1,"fees":[],"transactions":[],
            "start_time":"$start","end_time":"$start","zone":{"id":5,"uuid":"u","number":"505","name":"Lot","type":"lpn",
            "time_zone":"America/New_York"}}""", Session::class.java)

    @Test
    fun aHeaderStartsEachMonthOfEachYear() {
        val adapter = HistoryAdapter(RuntimeEnvironment.getApplication(), false, "Zone")
        // Newest first: March 2024 twice, then February 2024, then February 2023, so seven rows
        // made of three headers and four sessions.
        adapter.sessions = listOf(
            session(1, "2024-03-20T10:00:00-04:00"), session(2, "2024-03-02T10:00:00-05:00"),
            session(3, "2024-02-10T10:00:00-05:00"), session(4, "2023-02-10T10:00:00-05:00"))
        // 0 a header, 1 a session: the same month a year earlier gets its own header.
        assertEquals(listOf(0, 1, 1, 0, 1, 0, 1), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        adapter.sessions = emptyList()
        assertEquals(0, adapter.itemCount)
    }
}
