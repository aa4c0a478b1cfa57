/*
 * On construction the resource publishes loading and reads the database once, and shouldFetch
 * decides between following the rows as success and calling the network. Rows stream as loading
 * while the call runs. A successful body is saved on the disk executor, then read back from the
 * database on the main thread. A failure goes to onFetchFailed and streams the cached rows as
 * error. loadFromDb is called from the base init block, before any subclass property is
 * initialised.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse

/**
 * Serves cached rows from the database and refreshes them from the network when [shouldFetch]
 * says so.
 */
abstract class NetworkBoundResource<ResultType, RequestType>(
    private val appExecutors: AppExecutors,
    val cachePolicy: CachePolicy = CachePolicy.SECOND
) : BaseNetworkResource<ResultType>() {

    init {
        result.value = Resource.loading(null)
        val dbSource = loadFromDb()
        // Only the first database value decides; removing the source stops later rows from running
        // shouldFetch again.
        result.addSource(dbSource) { data ->
            result.removeSource(dbSource)
            if (shouldFetch(data)) {
                fetchFromNetwork(dbSource)
            } else {
                // Re-added so every later row change is published as success.
                result.addSource(dbSource) { newData -> setValue(Resource.success(newData)) }
            }
        }
    }

    private fun fetchFromNetwork(dbSource: LiveData<out ResultType?>) {
        val apiResponse = createCall()
        // Cached data is shown while the request runs.
        result.addSource(dbSource) { newData -> setValue(Resource.loading(newData)) }
        // Both sources are removed first so stale rows cannot overwrite the outcome; only the
        // failure path adds dbSource back.
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)
            result.removeSource(dbSource)
            if (response.isSuccessful) {
                appExecutors.diskIO().execute {
                    // A null body, as with Void responses, saves nothing but still reloads.
                    response.body?.let { saveCallResult(it) }
                    // addSource must be called on the main thread, so the reload hops back there
                    // after the save.
                    appExecutors.mainThread().execute {
                        // Fresh rows are read back from the database.
                        result.addSource(loadFromDb()) { newData -> setValue(Resource.success(newData)) }
                    }
                }
            } else {
                val error = Resource.Error(response.code)
                // onFetchFailed runs off the main thread.
                appExecutors.diskIO().execute { onFetchFailed(error) }
                // The error is published again with each new cached row.
                result.addSource(dbSource) { newData ->
                    setValue(Resource.error(response.errorMessage, newData, error))
                }
            }
        }
    }

    protected abstract fun saveCallResult(item: RequestType)

    protected abstract fun shouldFetch(data: ResultType?): Boolean

    protected abstract fun loadFromDb(): LiveData<out ResultType?>

    protected abstract fun createCall(): LiveData<ApiResponse<RequestType>>
}
