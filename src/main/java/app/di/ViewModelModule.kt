/*
 * Supplies the graph's view models in three ways. Seven classes are keyed into a class-to-Provider
 * map by Bindings. ViewModelFactory looks up the exact class that ViewModelProvider asks for and
 * otherwise calls a no-arg constructor through reflection, which throws when the class has none.
 * Two @Singleton providers give one object wherever they are used, while the rest are unscoped, so
 * each Provider.get() or inject call builds a new view model from the shared singleton
 * repositories. FindParkingViewModel is a singleton but is not keyed into the map, so the factory
 * never returns it; only direct injection does.
 */
package app.di

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.addcard.AddCardViewModel
import app.auth.AuthViewModel
import app.checkout.AfterSessionCreatedCoordinator
import app.checkout.ConfirmPaymentViewModel
import app.checkout.SelectedPaymentSharedViewModel
import app.checkout.SessionPaymentViewModel
import app.checkout.ZoneCheckoutViewModel
import app.coroutines.CoroutineContextProvider
import app.config.ForceUpgradeChecker
import app.diagnostics.CrashReporter
import app.diagnostics.FirebaseCrashReporter
import app.findparking.FindParkingViewModel
import app.history.HistoryViewModel
import app.login.PhoneLoginViewModel
import app.login.ReceiveCodeViewModel
import app.login.country.CountrySelectViewModel
import app.navigation.LoginViewModel
import app.pager.PagerViewModel
import app.parking.session.SessionViewModel
import app.payment.checkout.CheckoutViewModel
import app.payment.details.PaymentDetailsViewModel
import app.preferences.LegacyUserSettings
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsRepository
import app.quote.RateQuoteViewModel
import app.review.AppReviewPreferences
import app.review.ReviewStateViewModel
import app.review.ReviewViewModel
import app.session.ActiveSessionViewModel
import app.sms.SmsPreferencesUpdater
import app.sms.SmsSettingsViewModel
import app.sms.SmsViewModel
import app.ui.language.LanguageViewModel
import app.wallet.WalletViewModel
import app.wallet.history.WalletTransactionsViewModel
import app.wallet2.EditWalletViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import decorator.ContextDecorator
import eb.PhoneNumberHelper
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.usersettings.UserSettingsRepository
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.ui.scenes.splash.SplashViewModel
import parking.reducer.CreateSessionViewModel
import jurisdiction.JurisdictionSearchViewModel
import resources.ResourcesViewModel
import security.SecurePreferences
import settings.SettingsViewModel
import support.SupportViewModel
import javax.inject.Singleton
import app.account2.AccountViewModel as ProfileViewModel
import app.paypal.PayPalViewModel as AddPayPalViewModel
import app.paypal2.PayPalViewModel as EditPayPalViewModel
import app.terms.TermsViewModel as PinTermsViewModel
import app.vehicles.VehicleViewModel as VehicleListViewModel
import vehicle.VehicleViewModel as AddVehicleViewModel

/**
 * The view models with plain constructors. The ones shared between screens (the find-parking map
 * and its sheets; the confirm-payment result) are single instances.
 */
@Module(includes = [ViewModelModule.Bindings::class])
object ViewModelModule {

    /** Digits of the account PIN, as many as the PIN field has cells. */
    private const val PIN_LENGTH = 6

    /** The view models screens ask [ViewModelFactory] for; any other is built by its no-arg constructor. */
    @Module
    interface Bindings {
        @Binds
        fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory

        /**
         * The ClassKey must be the exact class passed to ViewModelProvider, because
         * ViewModelFactory looks it up with creators[modelClass]. A superclass key would miss, and
         * the request would fall through to the no-arg path. Two entries with the same key fail at
         * compile time.
         */
        @Binds @IntoMap @ClassKey(CreateSessionViewModel::class)
        fun createSession(vm: CreateSessionViewModel): ViewModel

        @Binds @IntoMap @ClassKey(SessionViewModel::class)
        fun session(vm: SessionViewModel): ViewModel

        /**
         * Unscoped, so two screens share one instance only when they request it from the same
         * ViewModelStore.
         */
        @Binds @IntoMap @ClassKey(SelectedPaymentSharedViewModel::class)
        fun selectedPayment(vm: SelectedPaymentSharedViewModel): ViewModel

        @Binds @IntoMap @ClassKey(ActiveSessionViewModel::class)
        fun activeSession(vm: ActiveSessionViewModel): ViewModel

        @Binds @IntoMap @ClassKey(SessionPaymentViewModel::class)
        fun sessionPayment(vm: SessionPaymentViewModel): ViewModel

        @Binds @IntoMap @ClassKey(RateQuoteViewModel::class)
        fun rateQuote(vm: RateQuoteViewModel): ViewModel

        @Binds @IntoMap @ClassKey(ConfirmPaymentViewModel::class)
        fun confirmPayment(vm: ConfirmPaymentViewModel): ViewModel
    }

    // Shared

    @Provides
    @Singleton
    fun findParkingViewModel(
        zoneRepository: ZoneRepository,
        preferences: OperatorLoginPreferenceUtil,
        settingsRepository: SettingsRepository,
        coroutineContextProvider: CoroutineContextProvider
    ) = FindParkingViewModel(zoneRepository, preferences, settingsRepository, coroutineContextProvider)

    @Provides
    @Singleton
    fun confirmPaymentViewModel() = ConfirmPaymentViewModel()

    // Through the factory

    @Provides
    fun createSessionViewModel(
        zoneRepository: ZoneRepository,
        vehicleRepository: VehicleRepository,
        spaceRepository: SpaceRepository,
        rateRepository: RateRepository,
        quoteRepository: QuoteRepository,
        preferences: OperatorLoginPreferenceUtil,
        sessionRepository: SessionRepository,
        userSettingsProvider: UserSettingsProvider,
        userRepository: UserRepository,
        cardRepository: CardRepository,
        settingsRepository: SettingsRepository,
        coroutineContextProvider: CoroutineContextProvider
    ) = CreateSessionViewModel(
        zoneRepository, vehicleRepository, spaceRepository, rateRepository, quoteRepository, preferences,
        sessionRepository, userSettingsProvider, userRepository, cardRepository, settingsRepository,
        coroutineContextProvider
    )

    /**
     * Unscoped, like every provider reached through the map. Each Provider.get() from
     * ViewModelFactory builds a fresh instance, which ViewModelProvider then keeps for its store.
     */
    @Provides
    fun sessionViewModel(
        sessionRepository: SessionRepository,
        userRepository: UserRepository,
        quoteRepository: QuoteRepository,
        walletRepository: WalletRepository,
        settingsRepository: SettingsRepository,
        preferences: OperatorLoginPreferenceUtil
    ) = SessionViewModel(sessionRepository, userRepository, quoteRepository, walletRepository, settingsRepository, preferences)

    /**
     * Takes PCITokenRepository and PCIPaymentRepository, so this view model reaches both the PCI
     * token store and the PCI client's service.
     */
    @Provides
    fun selectedPaymentSharedViewModel(
        userRepository: UserRepository,
        pciTokenRepository: PCITokenRepository,
        pciPaymentRepository: PCIPaymentRepository
    ) = SelectedPaymentSharedViewModel(userRepository, pciTokenRepository, pciPaymentRepository)

    /**
     * The only factory view model that takes the Application, which is the instance bound in
     * AppComponent.Factory.create.
     */
    @Provides
    fun activeSessionViewModel(
        sessionRepository: SessionRepository,
        quoteRepository: QuoteRepository,
        preferences: OperatorLoginPreferenceUtil,
        zoneRepository: ZoneRepository,
        settingsRepository: SettingsRepository,
        coroutineContextProvider: CoroutineContextProvider,
        application: Application
    ) = ActiveSessionViewModel(
        sessionRepository, quoteRepository, preferences, zoneRepository, settingsRepository,
        coroutineContextProvider, application
    )

    /**
     * Asks for the CrashReporter interface, which AppModule binds to the singleton
     * FirebaseCrashReporter.
     */
    @Provides
    fun sessionPaymentViewModel(
        quoteRepository: QuoteRepository,
        cardRepository: CardRepository,
        sessionRepository: SessionRepository,
        walletRepository: WalletRepository,
        userRepository: UserRepository,
        userSettingsProvider: UserSettingsProvider,
        afterSessionCreatedCoordinator: AfterSessionCreatedCoordinator,
        crashReporter: CrashReporter,
        settingsRepository: SettingsRepository
    ) = SessionPaymentViewModel(
        quoteRepository, cardRepository, sessionRepository, walletRepository, userRepository,
        userSettingsProvider, afterSessionCreatedCoordinator, crashReporter, settingsRepository
    )

    /**
     * Shares the singleton RateRepository, QuoteRepository and SessionRepository with the session
     * view models above.
     */
    @Provides
    fun rateQuoteViewModel(
        rateRepository: RateRepository,
        quoteRepository: QuoteRepository,
        sessionRepository: SessionRepository,
        settingsRepository: SettingsRepository,
        preferences: OperatorLoginPreferenceUtil
    ) = RateQuoteViewModel(rateRepository, quoteRepository, sessionRepository, settingsRepository, preferences)

    // Injected into screens

    @Provides
    fun splashViewModel(
        settingsRepository: SettingsRepository,
        termsRepository: TermsAndConditionsRepository,
        forceUpgradeChecker: ForceUpgradeChecker,
        authClient: AuthClient,
        userRepository: UserRepository,
        tokenClient: TokenClient,
        securePreferences: SecurePreferences
    ) = SplashViewModel(
        settingsRepository, termsRepository, forceUpgradeChecker, authClient, userRepository, tokenClient,
        securePreferences
    )

    /**
     * The providers from here on are not in the map, so the graph supplies them only where they
     * are injected. Each inject call builds a new instance that lives as long as the field holding
     * it.
     */
    @Provides
    fun loginViewModel(
        authClient: AuthClient,
        legacyUserSettings: LegacyUserSettings,
        userSettingsProvider: UserSettingsProvider,
        userRepository: UserRepository,
        preferences: OperatorLoginPreferenceUtil
    ) = LoginViewModel(authClient, legacyUserSettings, userSettingsProvider, userRepository, preferences)

    /**
     * Takes the concrete FirebaseCrashReporter. AppModule's singleton makes it the same object
     * that CrashReporter resolves to elsewhere.
     */
    @Provides
    fun phoneLoginViewModel(
        authClient: AuthClient,
        legacyUserSettings: LegacyUserSettings,
        userSettingsProvider: UserSettingsProvider,
        preferences: OperatorLoginPreferenceUtil,
        crashReporter: FirebaseCrashReporter
    ) = PhoneLoginViewModel(authClient, legacyUserSettings, userSettingsProvider, preferences, crashReporter)

    /**
     * Gets the same crash reporter instance as PhoneLoginViewModel, and both share the singleton
     * AuthClient.
     */
    @Provides
    fun receiveCodeViewModel(authClient: AuthClient, crashReporter: FirebaseCrashReporter) =
        ReceiveCodeViewModel(authClient, crashReporter)

    /**
     * The PIN length is fixed to PIN_LENGTH, 6, instead of coming from the graph, so changing the
     * PIN size means changing that constant.
     */
    @Provides
    fun authViewModel(authClient: AuthClient) = AuthViewModel(PIN_LENGTH, authClient)

    /**
     * PinTermsViewModel is app.terms.TermsViewModel under an import alias.
     */
    @Provides
    fun pinTermsViewModel(userRepository: UserRepository, termsRepository: TermsAndConditionsRepository) =
        PinTermsViewModel(userRepository, termsRepository)

    /**
     * Gets the same singleton repositories that JurisdictionSearchViewModel and
     * AddVehicleViewModel receive.
     */
    @Provides
    fun countrySelectViewModel(jurisdictionRepository: JurisdictionRepository, settingsRepository: SettingsRepository) =
        CountrySelectViewModel(jurisdictionRepository, settingsRepository)

    /**
     * Gets the shared AuthorizationEventProvider, the same object that the authorized client's
     * interceptors and AuthClient hold.
     */
    @Provides
    fun pagerViewModel(
        authEventProvider: AuthorizationEventProvider,
        settingsRepository: SettingsRepository,
        coroutineContextProvider: CoroutineContextProvider
    ) = PagerViewModel(authEventProvider, settingsRepository, coroutineContextProvider)

    /**
     * ProfileViewModel is app.account2.AccountViewModel under an import alias.
     */
    @Provides
    fun profileViewModel(
        authClient: AuthClient,
        userRepository: UserRepository,
        userSettingsProvider: UserSettingsProvider,
        preferences: OperatorLoginPreferenceUtil,
        cardRepository: CardRepository,
        settingsRepository: SettingsRepository
    ) = ProfileViewModel(authClient, userRepository, userSettingsProvider, preferences, cardRepository, settingsRepository)

    @Provides
    fun addCardViewModel(cardRepository: CardRepository) = AddCardViewModel(cardRepository)

    @Provides
    fun zoneCheckoutViewModel(
        zoneRepository: ZoneRepository,
        cardRepository: CardRepository,
        walletRepository: WalletRepository,
        userRepository: UserRepository
    ) = ZoneCheckoutViewModel(zoneRepository, cardRepository, walletRepository, userRepository)

    @Provides
    fun checkoutViewModel(cardRepository: CardRepository, userRepository: UserRepository, walletRepository: WalletRepository) =
        CheckoutViewModel(cardRepository, userRepository, walletRepository)

    @Provides
    fun paymentDetailsViewModel(userRepository: UserRepository, walletRepository: WalletRepository) =
        PaymentDetailsViewModel(userRepository, walletRepository)

    /**
     * Two classes, in app.paypal and app.paypal2, share the simple name PayPalViewModel. The
     * aliases AddPayPalViewModel and EditPayPalViewModel keep this provider and the next one
     * apart.
     */
    @Provides
    fun addPayPalViewModel(userRepository: UserRepository) = AddPayPalViewModel(userRepository)

    @Provides
    fun editPayPalViewModel(userRepository: UserRepository) = EditPayPalViewModel(userRepository)

    @Provides
    fun walletViewModel(
        quoteRepository: QuoteRepository,
        walletRepository: WalletRepository,
        cardRepository: CardRepository,
        userRepository: UserRepository,
        userSettingsProvider: UserSettingsProvider,
        settingsRepository: SettingsRepository
    ) = WalletViewModel(quoteRepository, walletRepository, cardRepository, userRepository, userSettingsProvider, settingsRepository)

    @Provides
    fun editWalletViewModel(
        walletRepository: WalletRepository,
        cardRepository: CardRepository,
        settingsRepository: SettingsRepository,
        userSettingsProvider: UserSettingsProvider
    ) = EditWalletViewModel(walletRepository, cardRepository, settingsRepository, userSettingsProvider)

    @Provides
    fun walletTransactionsViewModel(walletRepository: WalletRepository) = WalletTransactionsViewModel(walletRepository)

    @Provides
    fun historyViewModel(
        sessionRepository: SessionRepository,
        userRepository: UserRepository,
        preferences: OperatorLoginPreferenceUtil
    ) = HistoryViewModel(sessionRepository, userRepository, preferences)

    /**
     * VehicleListViewModel and AddVehicleViewModel are aliases for two classes both named
     * VehicleViewModel, from app.vehicles and vehicle.
     */
    @Provides
    fun vehicleListViewModel(vehicleRepository: VehicleRepository) = VehicleListViewModel(vehicleRepository)

    @Provides
    fun addVehicleViewModel(
        vehicleRepository: VehicleRepository,
        jurisdictionRepository: JurisdictionRepository,
        settingsRepository: SettingsRepository
    ) = AddVehicleViewModel(vehicleRepository, jurisdictionRepository, settingsRepository)

    @Provides
    fun jurisdictionSearchViewModel(jurisdictionRepository: JurisdictionRepository, settingsRepository: SettingsRepository) =
        JurisdictionSearchViewModel(jurisdictionRepository, settingsRepository)

    /**
     * This view model and ReviewStateViewModel each get their own unscoped AppReviewPreferences.
     * Both wrap the one SharedPreferences, so they see the same stored values.
     */
    @Provides
    fun reviewViewModel(preferences: AppReviewPreferences, contextDecorator: ContextDecorator) =
        ReviewViewModel(preferences, contextDecorator)

    @Provides
    fun reviewStateViewModel(
        preferences: AppReviewPreferences,
        sessionRepository: SessionRepository,
        userRepository: UserRepository,
        settingsRepository: SettingsRepository
    ) = ReviewStateViewModel(preferences, sessionRepository, userRepository, settingsRepository)

    /**
     * Each call builds a fresh SmsSettingsViewModel and SmsPreferencesUpdater, because both
     * providers below are unscoped. The internal modifier keeps this provider visible only within
     * its Kotlin module.
     */
    @Provides
    internal fun smsViewModel(
        settingsViewModel: SmsSettingsViewModel,
        updater: SmsPreferencesUpdater,
        preferences: OperatorLoginPreferenceUtil
    ) = SmsViewModel(settingsViewModel, updater, preferences)

    /**
     * Also injectable on its own, but an instance injected directly is never the one held inside
     * an SmsViewModel.
     */
    @Provides
    fun smsSettingsViewModel(
        sessionRepository: SessionRepository,
        phoneNumberHelper: PhoneNumberHelper,
        userRepository: UserRepository
    ) = SmsSettingsViewModel(sessionRepository, phoneNumberHelper, userRepository)

    @Provides
    internal fun smsPreferencesUpdater(userRepository: UserRepository) = SmsPreferencesUpdater(userRepository)

    /**
     * This view model and LanguageViewModel share the singleton UserSettingsRepository, so both
     * work on the one preferences file.
     */
    @Provides
    fun settingsViewModel(repository: UserSettingsRepository) = SettingsViewModel(repository)

    @Provides
    fun languageViewModel(userSettingsRepository: UserSettingsRepository, settingsRepository: SettingsRepository) =
        LanguageViewModel(userSettingsRepository, settingsRepository)

    @Provides
    fun supportViewModel(settingsRepository: SettingsRepository, termsRepository: TermsAndConditionsRepository) =
        SupportViewModel(settingsRepository, termsRepository)

    /**
     * Needs only SettingsRepository, the same singleton the other view models here use.
     */
    @Provides
    fun resourcesViewModel(settingsRepository: SettingsRepository) = ResourcesViewModel(settingsRepository)
}
