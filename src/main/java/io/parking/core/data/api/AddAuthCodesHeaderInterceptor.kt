/*
 * An OkHttp interceptor that adds a Bearer Authorization header from the stored access_token when
 * one loads, and otherwise sends the request unchanged.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.TokenRepository
import io.reactivex.Maybe
import okhttp3.Interceptor
import okhttp3.Response

class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // This blocks the OkHttp thread, and a load error becomes an empty Maybe, so blockingGet
        // returns null instead of throwing.
        val bearerToken = tokenRepository.load("access_token")
            .onErrorResumeNext(Maybe.empty()).blockingGet()
        if (bearerToken != null) {
            timber.log.Timber.d("${AddAuthCodesHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, bearerToken.value).build()
        }
        return chain.proceed(request)
    }
}
