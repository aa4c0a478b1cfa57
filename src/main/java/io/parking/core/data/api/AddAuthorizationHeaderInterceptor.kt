/*
 * An OkHttp interceptor that attaches the stored id_token as a Bearer header, first refreshing it
 * synchronously if it reports itself expired. attachAuthorizationHeader is also used by the other
 * header interceptors here.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenRepository
import io.reactivex.Maybe
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AddAuthorizationHeaderInterceptor(
    private val tokenRepository: TokenRepository,
    private val tokenRefresher: BlockingTokenRefresher
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var token = tokenRepository.load("id_token")
            .onErrorResumeNext(Maybe.empty()).blockingGet()
        // Only an expired token triggers a refresh, so a missing token sends the request without
        // the header.
        if (token?.isExpired() == true) {
            tokenRefresher.refresh(null, null)
            // The token is reloaded after the refresh, and a failed reload leaves it null, so the
            // header is omitted.
            token = tokenRepository.load("id_token")
                .onErrorResumeNext(Maybe.empty()).blockingGet()
        }
        token?.let { t ->
            timber.log.Timber.d("${AddAuthorizationHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, t.value).build()
        }
        return chain.proceed(request)
    }
}

/**
 * addHeader appends rather than replaces, so a request that already has Authorization ends up with
 * two values.
 */
fun attachAuthorizationHeader(request: Request, accessToken: String): Request.Builder {
    return request.newBuilder()
        .addHeader("Authorization", "Bearer $accessToken")
}
