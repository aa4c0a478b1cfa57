package io.parking.core.data.api

import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.TokenRepository
import jb.j_2
import app.http2.b0_2
import app.http2.d0_2
import app.http2.w_2

class AddAuthorizationHeaderInterceptor(
    private val tokenRepository: TokenRepository,
    private val tokenRefresher: BlockingTokenRefresher
) : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        var request = chain.j()
        var token = tokenRepository.load("id_token")
            .f(j_2.d()).b()
        // The refresher runs on this request's thread, then id_token is read again.
        if (token?.isExpired() == true) {
            tokenRefresher.refresh(null, null)
            token = tokenRepository.load("id_token")
                .f(j_2.d()).b()
        }
        // Only a null token is skipped, so a token still expired after refreshing is attached
        // anyway.
        token?.let { t ->
            oe.a_2.a("${AddAuthorizationHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, t.value).b()
        }
        return chain.b(request)
    }
}

/**
 * Returns the builder with the Bearer header added; callers finish building the request.
 */
fun attachAuthorizationHeader(request: b0_2, accessToken: String): b0_2.a_2 {
    return request.i()
        .a("Authorization", "Bearer $accessToken")
}
