package io.parking.core.data.api

import io.parking.core.data.auth.PCITokenRepository
import kotlinx.coroutines.runBlocking
import app.http2.d0_2
import app.http2.w_2

class AddPCITokenAuthHeaderInterceptor(private val tokenRepository: PCITokenRepository) :
    w_2 {

    override fun intercept(chain: w_2.a_2): d0_2 {
        var request = chain.j()
        // The suspending load runs blocking on this thread; any failure counts as no token, so no
        // header is added.
        val bearerToken = runCatching { runBlocking { tokenRepository.load(key = "pci_access_token") } }.getOrNull()
        if (bearerToken != null) {
            oe.a_2.a("${AddPCITokenAuthHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, bearerToken.token).b()
        }
        return chain.b(request)
    }
}
