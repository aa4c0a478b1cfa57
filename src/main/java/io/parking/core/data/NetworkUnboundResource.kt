/*
 * Fetches one value from the network and publishes its state through the inherited result
 * LiveData. Construction installs the retry mechanism and starts the first fetch, and each retry
 * reruns the fetch with its attempt count. A successful body is saved through saveCallResult on
 * the disk executor, and then SUCCESS is posted on the main thread. A save exception or an
 * unsuccessful response becomes an ERROR resource, and onFetchFailed then runs on the disk
 * executor.
 */
package io.parking.core.data

import android.content.Context
import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import timber.log.Timber

abstract class NetworkUnboundResource<ResultType>(
    private val appExecutors: AppExecutors,
    private val context: Context? = null
) : BaseNetworkResource<ResultType>() {

    /**
     * This runs while the base constructor executes, so a subclass's createCall is invoked before
     * that subclass's own property initializers run.
     */
    init {
        setup(true)
    }

    override fun onRetryCalled(retryCount: Int) {
        setup(false, retryCount)
    }

    /**
     * withRetry is true only from init, so retries never install the retry mechanism a second
     * time.
     */
    private fun setup(withRetry: Boolean, retryCount: Int = 0) {
        if (withRetry) setupRetryMechanism()
        // LOADING is emitted before every attempt, including retries, so observers see each
        // attempt start.
        result.value = Resource.loading(null)
        fetchFromNetwork(retryCount)
    }

    open fun saveCallResult(body: ResultType?) {}

    abstract fun createCall(): LiveData<ApiResponse<ResultType>>

    private fun processResponse(response: ApiResponse<ResultType>): ResultType? {
        return response.body
    }

    private fun fetchFromNetwork(retryCount: Int) {
        val apiResponse = createCall()
        result.addSource(apiResponse) { it ->
            // This is how we get the response from the network
            // First we remove other source
            result.removeSource(apiResponse)
            it?.let {
                val bodyResponse = processResponse(it)
                // isSuccessful covers status codes 200 to 299 only.
                if (it.isSuccessful) {
                    appExecutors.diskIO().execute {
                        // Save the objects returned from the network if not null
                        bodyResponse?.let { res ->
                            try {
                                saveCallResult(res)
                            } catch (ex: Exception) {
                                Timber.e("NetworkUnboundResource error in fetchFromNetwork.\n Code: ${it.code} \n ErrorMessage: ${ex.message} \n Body: ${it.body}")
                                // The synthesized code 500 makes a save failure count as a server
                                // error.
                                val errorResponse = Resource.error(ex.message, bodyResponse, Resource.Error(500))
                                appExecutors.mainThread().execute {
                                    setValue(errorResponse)
                                    result.value?.error?.let { resError ->
                                        appExecutors.diskIO().execute {
                                            onFetchFailed(resError)
                                        }
                                    }
                                }
                                // Leaving the disk task here keeps the success value below from
                                // overwriting the error.
                                return@execute
                            }
                        }
                        appExecutors.mainThread().execute {
                            setValue(Resource.success(bodyResponse))
                        }
                    }
                } else {
                    // This passes the attempt count and whether the code is 500 to 600. The first
                    // lambda publishes the error with the response's own code, and the second logs
                    // an event with the optional context.
                    handleRequestRetry(
                        retryCount,
                        it.isServerError, {
                            setValue(Resource.error(it.errorMessage!!, bodyResponse, Resource.Error(it.code)))
                            result.value?.error?.let { error ->
                                appExecutors.diskIO().execute {
                                    onFetchFailed(error)
                                }
                            }
                        }, {
                            logEvent(context)
                        })
                }
            }
        }
    }
}
