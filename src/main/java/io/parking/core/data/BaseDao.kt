/*
 * Insert, update and delete shared by the Room DAOs, each DAO typed to one entity.
 */
package io.parking.core.data

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {
    /**
     * REPLACE overwrites a row with the same primary key; returns the new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T): Long

    /**
     * Returns one rowId per item, in argument order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg obj: T): Array<Long>

    @Update
    fun update(obj: T)

    @Delete
    fun delete(obj: T)
}
