package io.parking.core.data.db

import androidx.room.RoomDatabase
import io.parking.core.data.session.SessionDao
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.user.UserDao
import io.parking.core.data.zone.ZoneDao

/**
 * The app database. Its implementation, ParkingDb_Impl, is written by hand (Room's annotation
 * processor is not run); Room.databaseBuilder finds it by name.
 */
abstract class ParkingDb : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun zoneDao(): ZoneDao
    abstract fun userDao(): UserDao
    abstract fun termsAndConditionsDao(): TermsAndConditionsDao

    companion object {
        const val NAME = "parking.db"
    }
}
