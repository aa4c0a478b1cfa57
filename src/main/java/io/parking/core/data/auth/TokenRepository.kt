package io.parking.core.data.auth

import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * Repository used to store and retrieve authentication tokens.
 */
interface TokenRepository {
    /**
     * Saves tokens to the local data store.
     */
    fun save(vararg token: Token): Completable

    /**
     * Loads a token from the local data store.
     * @param type the [Token.type] of the token.
     */
    fun load(type: String): Maybe<Token>

    /**
     * Clears tokens from the local data store.
     */
    fun clear(): Completable
}
