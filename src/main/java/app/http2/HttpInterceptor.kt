/*
 * Defines a hook that inspects a request and its response and may return an InterceptResult. The
 * companion holds two shared instances: a no-op one that always returns null, and a default one.
 */
package app.http2

import interceptors.DefaultHttpInterceptor
import okhttp3.Request
import okhttp3.Response

interface HttpInterceptor {
    fun intercept(request: Request?, response: Response): InterceptResult?

    companion object {
        @JvmField
        val noOp: HttpInterceptor = NoOpInterceptor()

        @JvmField
        val defaultInterceptor: HttpInterceptor = DefaultHttpInterceptor()

        private class NoOpInterceptor : HttpInterceptor {
            override fun intercept(request: Request?, response: Response): InterceptResult? = null
        }
    }
}
