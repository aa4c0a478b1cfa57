/*
 * Turns a Retrofit response or a thrown error into a status code, a body, an optional
 * X-Total-Count and an error message. Successful responses keep their body, and other responses
 * keep a message parsed from the error body, falling back to the HTTP status message.
 */
package io.parking.core.data.api

import timber.log.Timber
import retrofit2.Response

/**
 * Common class used by API responses.
 * @param <T> the type of the response object
 */
class ApiResponse<T> {
    val code: Int
    val body: T?
    val totalCount: Int?
    val errorMessage: String?

    constructor(error: Throwable) {
        // A thrown error is reported as 500, so isServerError is true for it.
        code = 500
        body = null
        totalCount = null
        errorMessage = error.message
    }

    constructor(response: Response<T>, errorParser: ErrorParser) {
        code = response.code()
        totalCount = response.headers().get("X-Total-Count")?.toInt()
        if (response.isSuccessful) {
            body = response.body()
            errorMessage = null
        } else {
            val message = if (response.errorBody() != null) {
                try {
                    response.errorBody()?.string()?.let { errorParser.getError(it) }
                } catch (ex: Exception) {
                    Timber.e(ex, "Could not parse error")
                    null
                }
            } else {
                null
            }

            // A null or whitespace-only parsed message falls back, so for example "  " yields
            // response.message().
            errorMessage = if (message?.trim { it <= ' ' }.isNullOrEmpty()) {
                response.message() ?: "An error occurred"
            } else {
                message
            }
            body = null
        }
    }

    /**
     * This covers 200 to 299, so a 300 response is not successful.
     */
    val isSuccessful: Boolean
        get() = code in 200 until 300


    val isServerError: Boolean
        get() = code in 500..600

    override fun toString(): String {
        return "ApiResponse(code=$code, totalCount=$totalCount, body=$body, errorMessage=$errorMessage)"
    }
}
