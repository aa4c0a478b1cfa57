package io.parking.core.data.api

/**
 * Reads the human-readable message out of an error response body.
 */
interface ErrorParser {
    fun getError(body: String): String?
}
