/*
 * Builds each data repository from its Retrofit service, the shared AppExecutors and, for user,
 * session and quote, a Room DAO. AuthClient is then built on top of the user and terms
 * repositories. Services come from NetworkModule, and DAOs and preferences come from AppModule, so
 * this module only wires together objects the other modules already make. Every method is
 * @Singleton, so each repository and the AuthClient are built once per component, and all view
 * models in ViewModelModule share those instances.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import app.preferences.SettingsRepository
import app.preferences.SettingsService
import dagger.Module
import dagger.Provides
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.jurisdiction.JurisdictionService
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.PCIPaymentService
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionDao
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.space.SpaceService
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.user.UserDao
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.wallet.WalletService
import javax.inject.Singleton

/** The repositories and the auth client, one of each for the app. */
@Module
object DataModule {

    /**
     * UserDao also goes to TermsAndConditionsRepository and AuthClient takes the ParkingDb itself,
     * so all three work against the same database.
     */
    @Provides
    @Singleton
    fun userRepository(appExecutors: AppExecutors, service: UserService, dao: UserDao) =
        UserRepository(appExecutors, service, dao)

    @Provides
    @Singleton
    fun sessionRepository(appExecutors: AppExecutors, service: SessionService, dao: SessionDao) =
        SessionRepository(appExecutors, service, dao)

    /**
     * Takes a SessionDao like SessionRepository does. Both DAOs come from the one ParkingDb, so
     * the two repositories read and write the same stored sessions.
     */
    @Provides
    @Singleton
    fun quoteRepository(appExecutors: AppExecutors, service: QuoteService, sessionDao: SessionDao) =
        QuoteRepository(appExecutors, service, sessionDao)

    @Provides
    @Singleton
    fun cardRepository(appExecutors: AppExecutors, service: CardService) = CardRepository(appExecutors, service)

    @Provides
    @Singleton
    fun walletRepository(appExecutors: AppExecutors, service: WalletService) = WalletRepository(appExecutors, service)

    @Provides
    @Singleton
    fun vehicleRepository(appExecutors: AppExecutors, service: VehicleService) =
        VehicleRepository(appExecutors, service)

    @Provides
    @Singleton
    fun spaceRepository(appExecutors: AppExecutors, service: SpaceService) = SpaceRepository(appExecutors, service)

    @Provides
    @Singleton
    fun jurisdictionRepository(appExecutors: AppExecutors, service: JurisdictionService) =
        JurisdictionRepository(appExecutors, service)

    /**
     * The service comes before the executors here, unlike its neighbours, matching
     * RateRepository's constructor order.
     */
    @Provides
    @Singleton
    fun rateRepository(service: RateService, appExecutors: AppExecutors) = RateRepository(service, appExecutors)

    /**
     * The only repository here without AppExecutors. Its service runs over the PCI client and the
     * pciUrl host from NetworkModule.
     */
    @Provides
    @Singleton
    fun pciPaymentRepository(service: PCIPaymentService) = PCIPaymentRepository(service)

    /**
     * SettingsService runs over the auth-codes client rather than the authorized one. This
     * repository also reads the shared preferences file and the Context.
     */
    @Provides
    @Singleton
    fun settingsRepository(
        appExecutors: AppExecutors,
        service: SettingsService,
        preferences: SharedPreferences,
        context: Context
    ) = SettingsRepository(appExecutors, service, preferences, context)

    /**
     * Depends on TokenClient and AuthService as well as two DAOs, and AuthClient in turn depends
     * on this repository. It therefore cannot take AuthClient itself without Dagger rejecting the
     * graph as a cycle.
     */
    @Provides
    @Singleton
    fun termsAndConditionsRepository(
        appExecutors: AppExecutors,
        dao: TermsAndConditionsDao,
        userDao: UserDao,
        service: TermsAndConditionsService,
        settingsProvider: UserSettingsProvider,
        tokenClient: TokenClient,
        authService: AuthService
    ) = TermsAndConditionsRepository(appExecutors, dao, userDao, service, settingsProvider, tokenClient, authService)

    /**
     * Built from the singleton UserRepository and TermsAndConditionsRepository above, plus the
     * shared ParkingDb, TokenClient and AuthorizationEventProvider. AppComponent.authClient()
     * returns this same instance.
     */
    @Provides
    @Singleton
    fun authClient(
        schedulerPool: SchedulerPool,
        authService: AuthService,
        tokenClient: TokenClient,
        parkingDb: ParkingDb,
        appExecutors: AppExecutors,
        authEventProvider: AuthorizationEventProvider,
        userRepository: UserRepository,
        userSettingsProvider: UserSettingsProvider,
        termsRepository: TermsAndConditionsRepository
    ) = AuthClient(
        schedulerPool,
        authService,
        tokenClient,
        parkingDb,
        appExecutors,
        authEventProvider,
        userRepository,
        userSettingsProvider,
        termsRepository
    )
}
