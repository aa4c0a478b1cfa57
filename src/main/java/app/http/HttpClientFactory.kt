/*
 * Builds OkHttp clients that share one setup and differ only in which auth-related interceptors
 * sit between the global-header interceptor and the error-logging interceptor. Application
 * interceptors run in the order they are added, so on every client the global-header interceptor
 * receives each request first and the error-logging interceptor receives it last before the
 * network. Each builder also applies the caller's cache, a 10-second connect timeout and a
 * 30-second read timeout.
 */
package app.http

import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddErrorLoggingInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class HttpClientFactory {
    /**
     * The check-authorization interceptor comes after the header interceptor, so it receives the
     * request as that interceptor passes it on, and it sees the response before that interceptor
     * does.
     */
    fun buildAuthorizedClient(
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addAuthorizationHeaderInterceptor: AddAuthorizationHeaderInterceptor,
        authorizationInterceptor: CheckAuthorizationInterceptor
    ) = OkHttpClient.Builder()
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addAuthorizationHeaderInterceptor)
        .addInterceptor(authorizationInterceptor)
        .addInterceptor(AddErrorLoggingInterceptor())
        .apply {
            // The cache comes from the caller, so one Cache object can back several of these
            // clients.
            cache(cache)
            // Connecting may take up to 10 seconds, and each read may then wait up to 30 seconds
            // for data.
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }
        .build()

    /**
     * This is the same chain as the authorized client, with the auth-codes header interceptor in
     * place of the authorization pair and no check-authorization step.
     */
    fun buildAuthCodesClient(
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addAuthCodesHeaderInterceptor: AddAuthCodesHeaderInterceptor
    ) = OkHttpClient.Builder()
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addAuthCodesHeaderInterceptor)
        .addInterceptor(AddErrorLoggingInterceptor())
        .apply {
            cache(cache)
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }
        .build()

    /**
     * This is the same chain with the PCI-token header interceptor as the only auth step.
     */
    fun buildPciTokenClient(
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addPCITokenAuthHeaderInterceptor: AddPCITokenAuthHeaderInterceptor
    ) = OkHttpClient.Builder()
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addPCITokenAuthHeaderInterceptor)
        .addInterceptor(AddErrorLoggingInterceptor())
        .apply {
            cache(cache)
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }
        .build()

    /**
     * This client has no auth interceptor at all, only the global headers and error logging.
     */
    fun buildBasicClient(
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor
    ) = OkHttpClient.Builder()
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(AddErrorLoggingInterceptor())
        .apply {
            cache(cache)
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }
        .build()
}
