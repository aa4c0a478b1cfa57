package io.parking.core.data.auth

/**
 * A stored OAuth token. issuedAt and expiresIn are in seconds; a token without them (the refresh
 * token) never counts as expired.
 */
data class Token(
    val type: String,
    val value: String,
    val issuedAt: Long? = null,
    val expiresIn: Long? = null
) {
    fun isExpired(): Boolean {
        if (issuedAt == null || expiresIn == null) return false
        return System.currentTimeMillis() / 1000 >= issuedAt + expiresIn
    }
}
