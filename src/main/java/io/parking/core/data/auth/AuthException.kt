/*
 * Auth failure carrying an HTTP status, an optional message and a reason that defaults to UNKNOWN.
 */
package io.parking.core.data.auth

import io.parking.core.data.auth.AuthException.Reason.UNKNOWN

data class AuthException(
    val status: Int,
    override val message: String? = null,
    val reason: Reason = UNKNOWN
) : Exception(message) {

    enum class Reason {
        CANNOT_RESET, UNKNOWN
    }
}
