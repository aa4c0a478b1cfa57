/*
 * Each outgoing request is rebuilt with three headers and passed down the chain.
 */
package io.parking.core.data.api

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * Adds the headers every request carries: the platform, the app version and the device language.
 */
class GlobalHeaderInterceptor(private val context: Context) : Interceptor {

    /**
     * Read from the package manager once, on first use, then reused for every request.
     */
    private val appVersion: String by lazy {
        try {
            // A failed lookup or a missing versionName sends an empty X-App-Version header.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value of the same name; the locale is read per request, so a
        // language change, e.g. to en-US, applies to the next call.
        val request = chain.request().newBuilder()
            .header("X-Platform", "android")
            .header("X-App-Version", appVersion)
            .header("Accept-Language", Locale.getDefault().toLanguageTag())
            .build()
        return chain.proceed(request)
    }
}
