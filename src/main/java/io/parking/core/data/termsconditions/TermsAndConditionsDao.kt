package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class TermsAndConditionsDao {

    /**
     * Documents stored after validTime, newest edition first; older rows count as stale.
     */
    @Query("SELECT * FROM terms_and_conditions WHERE :validTime < updated ORDER BY major DESC, minor DESC")
    abstract fun getDocuments(validTime: Long): LiveData<List<TermsAndConditions>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg documents: TermsAndConditions)
}
