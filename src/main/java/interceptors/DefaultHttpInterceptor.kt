/*
 * An HttpInterceptor that passes through; the request, which may be null, is never read.
 */
package interceptors

import app.http2.HttpInterceptor
import app.http2.InterceptResult
import okhttp3.Request
import okhttp3.Response

/**
 * Hands every response on unchanged.
 */
class DefaultHttpInterceptor : HttpInterceptor {
    override fun intercept(request: Request?, response: Response): InterceptResult = InterceptResult(response)
}
