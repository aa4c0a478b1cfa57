/*
 * Fetches tokens from the token endpoint and stores them through the wrapped repository. Each
 * request posts a form map via TokenService. The map holds the client id and secret from string
 * resources, a lowercased grant type and the scope string. handleTokenResponse then turns the
 * response's non-null tokens into Token objects and saves them. refreshTokens and requestTokens
 * finish once saving does, while requestInitial emits each saved response as a Resource.
 */
package io.parking.core.data.auth

import android.content.Context
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.reactivex.Completable
import io.reactivex.Flowable

class TokenClient(
    private val context: Context,
    private val tokenRepository: TokenRepository,
    private val tokenService: TokenService
) : TokenRepository by tokenRepository {

    /**
     * Build a token request body for the given grant type.
     *
     * @param username the username, sent only together with [password]
     * @param password the user's password
     */
    private fun buildRequestMap(
        username: String? = null,
        password: String? = null,
        type: TokenService.GrantType
    ): MutableMap<String, String> {
        // The grant type is the enum name lowercased, so CLIENT_CREDENTIALS is sent as
        // "client_credentials", and the scope is "mobile:parking offline_access".
        val request = mutableMapOf(
            TokenService.TokenRequestKeys.CLIENT_ID to context.getString(R.string.clientId),
            TokenService.TokenRequestKeys.CLIENT_SECRET to context.getString(R.string.clientSecret),
            TokenService.TokenRequestKeys.GRANT_TYPE to type.name.lowercase(),
            TokenService.TokenRequestKeys.SCOPE to TokenService.Scope.stringFromList(
                TokenService.Scope.MOBILE_PARKING,
                TokenService.Scope.OFFLINE_ACCESS)
        )

        // Credentials go in only as a pair: if either is null, neither key is added, as in the
        // client-credentials request.
        if (username != null && password != null) {
            request[TokenService.TokenRequestKeys.USERNAME] = username
            request[TokenService.TokenRequestKeys.PASSWORD] = password
        }

        return request
    }

    private fun buildRefreshMap(token: Token): Map<String, String> {
        return mapOf(
            TokenService.TokenRequestKeys.REFRESH_TOKEN to token.value,
            TokenService.TokenRequestKeys.CLIENT_ID to context.getString(R.string.clientId),
            TokenService.TokenRequestKeys.CLIENT_SECRET to context.getString(R.string.clientSecret),
            TokenService.TokenRequestKeys.GRANT_TYPE to TokenService.GrantType.REFRESH_TOKEN.name.lowercase(),
            TokenService.TokenRequestKeys.SCOPE to TokenService.Scope.stringFromList(TokenService.Scope.MOBILE_PARKING, TokenService.Scope.OFFLINE_ACCESS)
        )
    }

    /**
     * Handles the Token Service response. Extracts and saves the result.
     * @param body the response body.
     */
    private fun handleTokenResponse(body: TokenService.TokenResponseBody): Completable {
        val tokens = mutableListOf<Token>()
        // Access and id tokens record the current epoch seconds plus expiresIn, while the refresh
        // token gets neither. Null fields are skipped, so a body without tokens saves an empty
        // set.
        body.accessToken?.let { tokens.add(Token("access_token", it, System.currentTimeMillis() / 1000, body.expiresIn)) }
        body.idToken?.let { tokens.add(Token("id_token", it, System.currentTimeMillis() / 1000, body.expiresIn)) }
        body.refreshToken?.let { tokens.add(Token("refresh_token", it)) }

        return tokenRepository.save(*tokens.toTypedArray())
    }

    /**
     * defer loads the stored token at each subscription. With no token passed and none stored,
     * load errors, blockingGet throws, and the Completable fails before any request.
     */
    fun refreshTokens(token: Token? = null): Completable = Completable.defer {
        val refreshToken = token ?: (tokenRepository.load("refresh_token").blockingGet())
        val map = buildRefreshMap(refreshToken)

        // Only the first response is used, and a stream ending without one fails; completion waits
        // for that response's tokens to be saved.
        tokenService.request(map)
            .firstOrError()
            .hide()
            .flatMapCompletable { handleTokenResponse(it) }
    }

    /**
     * Requests a client credential token.
     */
    fun requestInitial(): Flowable<Resource<TokenService.TokenResponseBody>> =
        tokenService
            .request(buildRequestMap(type = TokenService.GrantType.CLIENT_CREDENTIALS))
            .flatMap { handleTokenResponse(it).andThen(Flowable.just(Resource.success(it))) }
            .onErrorReturn { Resource.error(context.getString(R.string.error_network), data = null, error = null) }

    /**
     * Requests a token based on provided credentials and saves them if successful.
     *
     * @param username the numeric username
     * @param password the user's password
     */
    fun requestTokens(username: Long, password: String): Completable {
        // The numeric username is sent as its decimal string, such as 1234 as "1234", under grant
        // type "password".
        return tokenService
            .request(buildRequestMap(username.toString(), password, TokenService.GrantType.PASSWORD))
            .firstOrError()
            .hide()
            .flatMapCompletable { handleTokenResponse(it) }
    }
}
