/*
 * Room data access for cached zones: LiveData queries that re-emit when the table changes, REPLACE
 * inserts keyed on the entity's primary key, and a `nearby` column that marks the rows from the
 * last nearby search.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ZoneDao {

    @Query("SELECT * FROM zone WHERE nearby = 1")
    abstract fun getNearbyZones(): LiveData<List<Zone>>

    @Query("SELECT * FROM zone")
    abstract fun getAll(): LiveData<List<Zone>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zones: List<Zone>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zone: Zone)

    @Query("DELETE FROM zone")
    abstract fun deleteAllZones()

    /**
     * Both steps commit together. Zones from the previous search keep their rows but lose the
     * flag, and the new list is written with whatever `nearby` value each item carries.
     */
    @Transaction
    open fun updateNearby(zones: List<Zone>) {
        clearNearbyZones()
        insert(zones)
    }

    @Query("UPDATE zone SET nearby = 0 WHERE  nearby = 1")
    abstract fun clearNearbyZones()

    /**
     * This is a prefix match: "12" returns "12", "120", "1234" and so on, sorted by number. Rows
     * whose updated time is at or before validTime are left out.
     */
    @Query("SELECT * FROM zone WHERE number LIKE :number || '%' AND :validTime < updated  ORDER BY number")
    abstract fun findByNumber(number: String, validTime: Long): LiveData<List<Zone>>

    @Query("SELECT * FROM zone WHERE id=:id AND :validTime < updated")
    abstract fun findById(id: Long, validTime: Long): LiveData<Zone>

    @Query("SELECT * FROM zone WHERE id=:id")
    abstract fun getZoneById(id: Long): Zone

    @Query("SELECT * FROM zone WHERE id=:id")
    abstract fun findByIdAsEntity(id: Long): Zone?
}
