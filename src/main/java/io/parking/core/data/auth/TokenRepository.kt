package io.parking.core.data.auth

import jb.b_2
import jb.j_2

/**
 * Repository used to store and retrieve authentication tokens.
 */
interface TokenRepository {
    /**
     * Saves tokens to the local data store.
     */
    fun save(vararg token: Token): b_2

    /**
     * Loads a token from the local data store.
     * @param type the [Token.type] of the token.
     */
    fun load(type: String): j_2<Token>

    /**
     * Clears tokens from the local data store.
     */
    fun clear(): b_2
}
