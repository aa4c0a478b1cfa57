package io.parking.core.data.api

import io.parking.core.data.auth.TokenRepository
import jb.j_2
import app.http2.d0_2
import app.http2.w_2

class AddAuthCodesHeaderInterceptor(private val tokenRepository: TokenRepository) : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        var request = chain.j()
        // Uses the stored access_token rather than id_token; if none is found, the request goes
        // out without an Authorization header.
        val bearerToken = tokenRepository.load("access_token")
            .f(j_2.d()).b()
        if (bearerToken != null) {
            oe.a_2.a("${AddAuthCodesHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, bearerToken.value).b()
        }
        return chain.b(request)
    }
}
