/*
 * Puts app-wide Android services into the graph: the Context, the preferences file, the Room
 * database and its DAOs, Rx schedulers, settings wrappers, crash reporting and navigators. The
 * @Singleton methods build their object once per component and give that instance to every
 * dependent, while the unscoped ones run again on each injection. Every wrapper here that takes
 * SharedPreferences gets the one singleton instance, so they all read and write the same file.
 */
package app.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import app.config.ForceUpgradeChecker
import app.diagnostics.CrashReporter
import app.diagnostics.FirebaseCrashReporter
import app.injectors.ServiceFactory
import app.navigation.LoginNavigator
import app.navigation.MainNavigationEventHandler
import app.preferences.LegacyUserSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.review.AppReviewPreferences
import dagger.Module
import dagger.Provides
import decorator.ContextDecorator
import io.parking.core.data.SchedulerPool
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.session.SessionDao
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.user.UserDao
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.usersettings.UserSettingsRepository
import io.parking.core.data.zone.ZoneDao
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Singleton

/** The application, its preferences and database, schedulers, navigators and crash reporting. */
@Module
object AppModule {

    /**
     * Exposes the bound Application as Context, the type that the database, preferences and token
     * code ask for.
     */
    @Provides
    fun context(application: Application): Context = application

    /** The default preferences file, named as PreferenceManager names it. */
    @Provides
    @Singleton
    fun sharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * One pool for the whole app. Computation and io are RxJava's shared schedulers, and
     * mainThread posts to Android's main looper.
     */
    @Provides
    @Singleton
    fun schedulerPool(): SchedulerPool = object : SchedulerPool {
        override val computation: Scheduler = Schedulers.computation()
        override val mainThread: Scheduler = AndroidSchedulers.mainThread()
        override val io: Scheduler = Schedulers.io()
    }

    /**
     * The DAO providers below are unscoped, but each call asks this one database instance, so
     * every DAO comes from the same ParkingDb.
     */
    @Provides
    @Singleton
    fun parkingDb(context: Context): ParkingDb =
        Room.databaseBuilder(context, ParkingDb::class.java, ParkingDb.NAME).build()

    @Provides
    fun sessionDao(db: ParkingDb): SessionDao = db.sessionDao()

    @Provides
    fun zoneDao(db: ParkingDb): ZoneDao = db.zoneDao()

    @Provides
    fun userDao(db: ParkingDb): UserDao = db.userDao()

    @Provides
    fun termsAndConditionsDao(db: ParkingDb): TermsAndConditionsDao = db.termsAndConditionsDao()

    @Provides
    @Singleton
    fun operatorLoginPreferenceUtil(context: Context) = OperatorLoginPreferenceUtil(context)

    @Provides
    @Singleton
    fun userSettingsProvider(preferences: SharedPreferences) = UserSettingsProvider(preferences)

    @Provides
    @Singleton
    fun userSettingsRepository(preferences: SharedPreferences) = UserSettingsRepository(preferences)

    @Provides
    @Singleton
    fun legacyUserSettings(preferences: SharedPreferences) = LegacyUserSettings(preferences)

    @Provides
    fun appReviewPreferences(preferences: SharedPreferences) = AppReviewPreferences(preferences)

    @Provides
    fun contextDecorator(context: Context) = ContextDecorator(context)

    @Provides
    fun forceUpgradeChecker() = ForceUpgradeChecker()

    @Provides
    @Singleton
    fun firebaseCrashReporter() = FirebaseCrashReporter()

    /**
     * Binds the CrashReporter interface to the singleton FirebaseCrashReporter, so code that asks
     * for either type gets the same object.
     */
    @Provides
    fun crashReporter(reporter: FirebaseCrashReporter): CrashReporter = reporter

    @Provides
    @Singleton
    fun serviceFactory() = ServiceFactory()

    /**
     * Unscoped, so each injection makes a new call into the single ServiceFactory; the same holds
     * for loginNavigator below.
     */
    @Provides
    fun mainNavigationEventHandler(factory: ServiceFactory): MainNavigationEventHandler =
        factory.createMainNavigationEventHandler()

    @Provides
    fun loginNavigator(factory: ServiceFactory): LoginNavigator = factory.createLoginNavigator()
}
