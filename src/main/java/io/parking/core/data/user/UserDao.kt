package io.parking.core.data.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Single

/**
 * Holds the signed-in user; the table has at most one row.
 */
@Dao
abstract class UserDao {

    @Query("SELECT * FROM user LIMIT 1")
    abstract fun getUser(): User?

    @Query("SELECT * FROM user LIMIT 1")
    abstract fun load(): LiveData<User?>

    /**
     * Fails with EmptyResultSetException while no user is stored.
     */
    @Query("SELECT id FROM user LIMIT 1")
    abstract fun getUserId(): Single<Long>

    @Query("SELECT id FROM user LIMIT 1")
    abstract fun getUserIdLiveData(): LiveData<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(user: User)

    @Query("DELETE FROM user")
    abstract fun delete()

    /**
     * Replaces whatever user was stored.
     */
    @Transaction
    open fun save(user: User) {
        delete()
        insert(user)
    }
}
