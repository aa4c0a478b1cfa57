package io.parking.core.data.auth

import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.AuthorizationEventProvider.Event.REFRESH_SUCCESSFUL
import io.parking.core.data.api.AuthorizationEventProvider.Event.UNAUTHORIZED
import timber.log.Timber

/**
 * Refreshes the tokens on the calling thread. Calls are serialised, so parallel requests that
 * find an expired token refresh once; a later caller sees the fresh token and does not refresh
 * again.
 */
class BlockingTokenRefresher(
    private val tokenClient: TokenClient,
    private val authEventProvider: AuthorizationEventProvider
) {

    /**
     * [token] is the refresh token to use (the stored one when null). [onFailure] runs when the
     * refresh fails, after UNAUTHORIZED has been pushed.
     */
    @Synchronized
    fun refresh(token: Token?, onFailure: (() -> Unit)?) {
        val current = tokenClient.load("id_token").onErrorComplete().blockingGet()
        if (token == null && current != null && !current.isExpired()) return
        try {
            tokenClient.refreshTokens(token).blockingAwait()
            authEventProvider.push(REFRESH_SUCCESSFUL)
        } catch (e: Exception) {
            Timber.e(e, "Token refresh failed")
            authEventProvider.push(UNAUTHORIZED)
            onFailure?.invoke()
        }
    }
}
