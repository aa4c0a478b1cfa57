/*
 * Passes every request through and logs an error for 4xx and 5xx responses, building the message
 * and a single stack frame from the method, path and status.
 */
package io.parking.core.data.api

import okhttp3.Interceptor
import okhttp3.Response

class AddErrorLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code in 400..599) {
            val message = "MESSAGE: ${request.method} " +
                " ${request.url.encodedPath}\n Response code: ${response.code}\n ${response.message}"
            // Digits are stripped so that paths differing only by IDs, such as /users/42/cars and
            // /users/7/cars, both become /users//cars.
            val cleanedUrl = request.url.encodedPath.replace("[0-9]".toRegex(), "")
            val exception = Exception(cleanedUrl)
            // The single frame uses the cleaned path as its class name and, for example, "GET 404"
            // as its method name.
            exception.stackTrace = arrayOf(
                StackTraceElement(
                    cleanedUrl,
                    "${request.method} ${response.code}", "", 0
                )
            )
            timber.log.Timber.e(exception, message)
        }
        return response
    }
}
