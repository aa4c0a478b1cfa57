package io.parking.core.data.api

import io.parking.core.data.api.AuthorizationEventProvider.Event.UNAUTHORIZED
import io.parking.core.data.auth.TokenRepository
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A 401 on a request that carried a bearer token means the session is gone, so the stored tokens
 * are cleared (as on logout), UNAUTHORIZED is pushed and the app asks for a new login. The response
 * itself is returned unchanged.
 */
class CheckAuthorizationInterceptor(
    private val authEventProvider: AuthorizationEventProvider,
    private val tokenRepository: TokenRepository
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 401 && request.header("Authorization") != null) {
            tokenRepository.clear().blockingAwait()
            authEventProvider.push(UNAUTHORIZED)
        }
        return response
    }
}
