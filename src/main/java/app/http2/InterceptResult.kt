package app.http2

import okhttp3.Response

/**
 * The response an interceptor hands on.
 */
class InterceptResult(val response: Response)
