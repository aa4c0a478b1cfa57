package io.parking.core.data.api

import app.http2.d0_2
import app.http2.w_2

class AddErrorLoggingInterceptor : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        val request = chain.j()
        val response = chain.b(request)
        // Only 4xx and 5xx responses are logged; the response is always returned unchanged.
        if (response.e() in 400..599) {
            val message = "MESSAGE: ${request.h()} " +
                " ${request.k().d()}\n Response code: ${response.e()}\n ${response.l()}"
            // Digits are stripped so URLs differing only by ids give the same exception name, e.g.
            // /users/42/cars becomes /users//cars.
            val cleanedUrl = request.k().d().replace("[0-9]".toRegex(), "")
            val exception = Exception(cleanedUrl)
            // A one-frame stack trace names the cleaned URL, method and status code.
            exception.stackTrace = arrayOf(
                StackTraceElement(
                    cleanedUrl,
                    "${request.h()} ${response.e()}", "", 0
                )
            )
            oe.a_2.e(exception, message)
        }
        return response
    }
}
