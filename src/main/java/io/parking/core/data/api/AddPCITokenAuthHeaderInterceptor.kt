/*
 * Adds a Bearer header from the pci_access_token in PCITokenRepository, bridging its suspending
 * load into OkHttp's blocking interceptor call.
 */
package io.parking.core.data.api

import io.parking.core.data.auth.PCITokenRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AddPCITokenAuthHeaderInterceptor(private val tokenRepository: PCITokenRepository) :
    Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // runBlocking holds this thread until the load finishes, and runCatching turns any
        // exception into null, so the request proceeds without the header.
        val bearerToken = runCatching { runBlocking { tokenRepository.load(key = "pci_access_token") } }.getOrNull()
        if (bearerToken != null) {
            timber.log.Timber.d("${AddPCITokenAuthHeaderInterceptor::class.java.simpleName}: adding bearer token")
            request = attachAuthorizationHeader(request, bearerToken.token).build()
        }
        return chain.proceed(request)
    }
}
