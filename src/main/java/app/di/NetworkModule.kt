/*
 * Builds the HTTP stack in layers. Token stores sit in SharedPreferences, there is one
 * OkHttpClient per auth scheme (all sharing a disk cache and a header interceptor), one Retrofit
 * per client, and each service comes from the Retrofit that its @Named qualifier selects. A call
 * from a user-scoped service runs through the authorized client, whose interceptors read the
 * stored token, refresh it through BlockingTokenRefresher and report authorization events. The
 * refresher's TokenClient calls TokenService over the basic client, which carries no token
 * interceptor, so refreshing never depends on the client that needs the token. Everything except
 * the header interceptor and the URL strings is @Singleton, so each client, Retrofit and service
 * exists once per component.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import app.http.HttpClientFactory
import app.preferences.OperatorLoginPreferenceUtil
import app.preferences.SettingsService
import com.passportparking.mobile.parkwhiteplains.R
import dagger.Module
import dagger.Provides
import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEventProviderImpl
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import io.parking.core.data.api.GsonFactory
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.auth.TokenRepositoryImpl
import io.parking.core.data.auth.TokenService
import io.parking.core.data.jurisdiction.JurisdictionService
import io.parking.core.data.payments.PCIPaymentService
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionService
import io.parking.core.data.space.SpaceService
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.user.UserService
import io.parking.core.data.vehicle.VehicleService
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.zone.ZoneService
import io.parking.core.data.zone.ZoneServiceLegacy
import io.parking.core.data.zone.ZoneServiceUisvc
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import javax.inject.Named
import javax.inject.Singleton

/**
 * Tokens, the four HTTP clients and the Retrofit services. User-scoped services go through the
 * authorized (id token) client; settings, auth and jurisdictions through the client-credentials
 * one; the token endpoint through the basic client; card tokenisation through the PCI client.
 * The hosts are settings: the app.baseUrl and app.pciUrl system properties, else R.string.base_url.
 */
@Module
object NetworkModule {

    private const val AUTHORIZED = "authorized"
    private const val AUTH_CODES = "authCodes"
    private const val PCI_TOKEN = "pciToken"
    private const val BASIC = "basic"

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB). This is the most OkHttp keeps in the http
     * cache directory before it evicts entries.
     */
    private const val CACHE_SIZE = 10L * 1024 * 1024

    /**
     * Unscoped and re-read on each injection. The Retrofits that use it are singletons, though, so
     * only the value present when each one is first built counts. A property set with
     * System.setProperty before that point overrides the resource.
     */
    @Provides
    @Named("baseUrl")
    fun baseUrl(context: Context): String =
        System.getProperty("app.baseUrl") ?: context.getString(R.string.base_url)

    /**
     * When app.pciUrl is unset, the PCI Retrofit gets the already resolved base URL, so the
     * property-then-resource fallback of baseUrl applies here too.
     */
    @Provides
    @Named("pciUrl")
    fun pciUrl(@Named("baseUrl") baseUrl: String): String = System.getProperty("app.pciUrl") ?: baseUrl

    // Tokens and interceptors

    @Provides
    @Singleton
    fun tokenRepository(preferences: SharedPreferences): TokenRepository = TokenRepositoryImpl(preferences)

    /**
     * Kept apart from TokenRepository, although it reads the same preferences file. Only the PCI
     * client's interceptor uses it here.
     */
    @Provides
    @Singleton
    fun pciTokenRepository(preferences: SharedPreferences) = PCITokenRepository(preferences)

    /**
     * The single instance is shared by CheckAuthorizationInterceptor, BlockingTokenRefresher,
     * AuthClient and PagerViewModel, so an event raised through one lands on the object the others
     * hold.
     */
    @Provides
    @Singleton
    fun authorizationEventProvider(): AuthorizationEventProvider = AuthorizationEventProviderImpl()

    /**
     * TokenService comes from the basic Retrofit. If it came from the authorized one, the chain
     * from authorized client to refresher to TokenClient to TokenService would loop back on
     * itself, and Dagger would reject the graph.
     */
    @Provides
    @Singleton
    fun tokenClient(context: Context, tokenRepository: TokenRepository, tokenService: TokenService) =
        TokenClient(context, tokenRepository, tokenService)

    /**
     * Hands TokenClient to the authorized client's header interceptor and reports through the
     * shared event provider.
     */
    @Provides
    @Singleton
    fun blockingTokenRefresher(tokenClient: TokenClient, authEventProvider: AuthorizationEventProvider) =
        BlockingTokenRefresher(tokenClient, authEventProvider)

    /**
     * Unscoped, so each of the four clients gets its own GlobalHeaderInterceptor built from the
     * Context.
     */
    @Provides
    fun globalHeaderInterceptor(context: Context) = GlobalHeaderInterceptor(context)

    // Clients

    @Provides
    @Singleton
    fun cache(context: Context) = Cache(File(context.cacheDir, "http"), CACHE_SIZE)

    @Provides
    @Singleton
    fun httpClientFactory() = HttpClientFactory()

    /**
     * The two auth interceptors are created here instead of coming from the graph. Because this
     * client is a singleton, each exists exactly once. Both read the same TokenRepository that the
     * auth-codes client uses.
     */
    @Provides
    @Singleton
    @Named(AUTHORIZED)
    fun authorizedClient(
        factory: HttpClientFactory,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        tokenRepository: TokenRepository,
        tokenRefresher: BlockingTokenRefresher,
        authEventProvider: AuthorizationEventProvider
    ): OkHttpClient = factory.buildAuthorizedClient(
        cache,
        globalHeaderInterceptor,
        AddAuthorizationHeaderInterceptor(tokenRepository, tokenRefresher),
        CheckAuthorizationInterceptor(authEventProvider, tokenRepository)
    )

    /**
     * Reads the same TokenRepository as the authorized client but attaches only
     * AddAuthCodesHeaderInterceptor, with no refresher and no authorization check.
     */
    @Provides
    @Singleton
    @Named(AUTH_CODES)
    fun authCodesClient(
        factory: HttpClientFactory,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        tokenRepository: TokenRepository
    ): OkHttpClient =
        factory.buildAuthCodesClient(cache, globalHeaderInterceptor, AddAuthCodesHeaderInterceptor(tokenRepository))

    /**
     * Authenticates from PCITokenRepository rather than TokenRepository, and feeds the only
     * Retrofit built on pciUrl.
     */
    @Provides
    @Singleton
    @Named(PCI_TOKEN)
    fun pciTokenClient(
        factory: HttpClientFactory,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        pciTokenRepository: PCITokenRepository
    ): OkHttpClient =
        factory.buildPciTokenClient(cache, globalHeaderInterceptor, AddPCITokenAuthHeaderInterceptor(pciTokenRepository))

    /**
     * Carries no auth interceptor, only the cache and the global headers. TokenService is its only
     * user.
     */
    @Provides
    @Singleton
    @Named(BASIC)
    fun basicClient(factory: HttpClientFactory, cache: Cache, globalHeaderInterceptor: GlobalHeaderInterceptor): OkHttpClient =
        factory.buildBasicClient(cache, globalHeaderInterceptor)

    // Retrofit

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .build()

    /**
     * Retrofit.Builder.baseUrl throws unless the URL's path ends in '/'. A property or
     * string-resource value without the slash therefore fails when this singleton is first built.
     */
    @Provides
    @Singleton
    @Named(AUTHORIZED)
    fun authorizedRetrofit(@Named("baseUrl") baseUrl: String, @Named(AUTHORIZED) client: OkHttpClient) =
        retrofit(baseUrl, client)

    @Provides
    @Singleton
    @Named(AUTH_CODES)
    fun authCodesRetrofit(@Named("baseUrl") baseUrl: String, @Named(AUTH_CODES) client: OkHttpClient) =
        retrofit(baseUrl, client)

    /**
     * The only Retrofit on pciUrl; the other three share baseUrl.
     */
    @Provides
    @Singleton
    @Named(PCI_TOKEN)
    fun pciTokenRetrofit(@Named("pciUrl") pciUrl: String, @Named(PCI_TOKEN) client: OkHttpClient) =
        retrofit(pciUrl, client)

    @Provides
    @Singleton
    @Named(BASIC)
    fun basicRetrofit(@Named("baseUrl") baseUrl: String, @Named(BASIC) client: OkHttpClient) =
        retrofit(baseUrl, client)

    // Services

    @Provides
    @Singleton
    fun tokenService(@Named(BASIC) retrofit: Retrofit): TokenService = retrofit.create(TokenService::class.java)

    /**
     * AuthService, SettingsService and JurisdictionService all share the auth-codes Retrofit, so
     * they send the same auth-codes headers.
     */
    @Provides
    @Singleton
    fun authService(@Named(AUTH_CODES) retrofit: Retrofit): AuthService = retrofit.create(AuthService::class.java)

    @Provides
    @Singleton
    fun settingsService(@Named(AUTH_CODES) retrofit: Retrofit): SettingsService =
        retrofit.create(SettingsService::class.java)

    @Provides
    @Singleton
    fun jurisdictionService(@Named(AUTH_CODES) retrofit: Retrofit): JurisdictionService =
        retrofit.create(JurisdictionService::class.java)

    /**
     * Its calls go through the PCI client and host, not the authorized one.
     */
    @Provides
    @Singleton
    fun pciPaymentService(@Named(PCI_TOKEN) retrofit: Retrofit): PCIPaymentService =
        retrofit.create(PCIPaymentService::class.java)

    /**
     * Every service from here down uses the authorized Retrofit, so each call passes through the
     * token and authorization-check interceptors.
     */
    @Provides
    @Singleton
    fun userService(@Named(AUTHORIZED) retrofit: Retrofit): UserService = retrofit.create(UserService::class.java)

    @Provides
    @Singleton
    fun sessionService(@Named(AUTHORIZED) retrofit: Retrofit): SessionService =
        retrofit.create(SessionService::class.java)

    @Provides
    @Singleton
    fun quoteService(@Named(AUTHORIZED) retrofit: Retrofit): QuoteService = retrofit.create(QuoteService::class.java)

    @Provides
    @Singleton
    fun cardService(@Named(AUTHORIZED) retrofit: Retrofit): CardService = retrofit.create(CardService::class.java)

    @Provides
    @Singleton
    fun walletService(@Named(AUTHORIZED) retrofit: Retrofit): WalletService =
        retrofit.create(WalletService::class.java)

    @Provides
    @Singleton
    fun vehicleService(@Named(AUTHORIZED) retrofit: Retrofit): VehicleService =
        retrofit.create(VehicleService::class.java)

    @Provides
    @Singleton
    fun spaceService(@Named(AUTHORIZED) retrofit: Retrofit): SpaceService = retrofit.create(SpaceService::class.java)

    @Provides
    @Singleton
    fun rateService(@Named(AUTHORIZED) retrofit: Retrofit): RateService = retrofit.create(RateService::class.java)

    @Provides
    @Singleton
    fun termsAndConditionsService(@Named(AUTHORIZED) retrofit: Retrofit): TermsAndConditionsService =
        retrofit.create(TermsAndConditionsService::class.java)

    /** The operator's zone API: the uisvc paths where the operator has them, else the legacy ones. */
    @Provides
    @Singleton
    fun zoneService(@Named(AUTHORIZED) retrofit: Retrofit, preferences: OperatorLoginPreferenceUtil): ZoneService =
        if (preferences.hasUisvcZones()) {
            // Chosen once. The @Singleton keeps whichever interface hasUisvcZones selected at
            // first injection, so a later change to that preference takes effect only in a newly
            // built component.
            retrofit.create(ZoneServiceUisvc::class.java)
        } else {
            retrofit.create(ZoneServiceLegacy::class.java)
        }
}
