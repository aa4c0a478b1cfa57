/*
 * Declares Room queries over the session table, and Room generates their implementation. LiveData
 * results re-emit when the queried tables change, and one query returns an RxJava Observable
 * instead. save replaces any row with the same primary key.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.parking.core.data.BaseDao
import io.reactivex.Observable
import org.threeten.bp.OffsetDateTime

@Dao
abstract class SessionDao: BaseDao<Session> {

    @Query("SELECT * FROM session WHERE id=:id")
    abstract fun getSession(id: Long): LiveData<Session>

    @Query("SELECT * FROM session")
    abstract fun getSessions(): LiveData<List<Session>>

    /**
     * A session counts as active only if it ends at or after time and its zone has an empty
     * locked_type. The inner join also drops sessions with no matching zone row.
     */
    @Query("SELECT session.* FROM session INNER JOIN zone ON zone.id = session.zone_id " +
            "WHERE session.end_time >= :time AND zone.locked_type = ''")
    abstract fun getActiveSessions(time: OffsetDateTime): LiveData<List<Session>>

    /**
     * This query has no zone join, so unlike getActiveSessions it also returns sessions in locked
     * zones.
     */
    @Query("SELECT * FROM session WHERE end_time >= :time")
    abstract fun getActiveSessionsFlowable(time: OffsetDateTime): Observable<List<Session>>

    @Query("DELETE FROM session WHERE id=:id")
    abstract fun deleteById(id: Long)

    @Query("DELETE FROM session")
    abstract fun deleteSessions()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(session: Session)

    /**
     * SQLite's date('now') is today's UTC date with no time part, and end_time is compared against
     * that value.
     */
    @Query("SELECT * FROM session WHERE end_time <= date('now')")
    abstract fun getExpiredSessions(): LiveData<List<Session>>

}
