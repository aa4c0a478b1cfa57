package io.parking.core.data

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import analytics.AnalyticsLogger
import timber.log.Timber

/**
 * Holds the result of a network-backed resource and retries server errors a few times, each
 * after a longer delay.
 */
abstract class BaseNetworkResource<ResultType> {

    protected val result = MediatorLiveData<Resource<ResultType>>()

    private var retryHandler: Handler? = null

    fun asLiveData(): LiveData<Resource<ResultType>> = result

    @Suppress("UNCHECKED_CAST")
    protected fun setValue(newValue: Resource<out ResultType>) {
        if (result.value != newValue) {
            result.value = newValue as Resource<ResultType>
        }
    }

    protected open fun onFetchFailed(error: Resource.Error) {}

    /**
     * Called on the main thread when a new attempt is due.
     */
    protected open fun onRetryCalled(retryCount: Int) {}

    protected fun setupRetryMechanism() {
        retryHandler = Handler(Looper.getMainLooper())
    }

    /**
     * A server error is retried while attempts remain: [onRetry] runs and a new attempt is
     * scheduled. Otherwise [onError] publishes the failure.
     */
    protected fun handleRequestRetry(
        retryCount: Int,
        isServerError: Boolean,
        onError: () -> Unit,
        onRetry: () -> Unit
    ) {
        val handler = retryHandler
        if (isServerError && handler != null && retryCount < MAX_RETRIES) {
            onRetry()
            val next = retryCount + 1
            handler.postDelayed({ onRetryCalled(next) }, RETRY_DELAY_MS * next)
        } else {
            onError()
        }
    }

    protected fun logEvent(context: Context?) {
        Timber.d("Retrying request of ${javaClass.name}")
        context?.let {
            AnalyticsLogger(it).logEvent(EVENT_REQUEST_RETRY, Bundle().apply {
                putString("resource", javaClass.name)
            })
        }
    }

    companion object {
        const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 1000L
        private const val EVENT_REQUEST_RETRY = "network_request_retry"
    }
}
