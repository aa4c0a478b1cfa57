/*
 * Loads the country list from JurisdictionService and answers later calls from the cached field.
 * saveCallResult fills the field, and loadCountries checks it before any request is made.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

/**
 * The list rarely changes, so the first one received is kept for the rest of the process.
 */
class JurisdictionRepository(
    private val appExecutors: AppExecutors,
    private val jurisdictionService: JurisdictionService
) {
    /**
     * Volatile, so a list written by saveCallResult is seen by loadCountries calls on other
     * threads.
     */
    @Volatile
    private var countries: List<Jurisdiction>? = null

    fun loadCountries(): LiveData<Resource<List<Jurisdiction>>> {
        // On a hit the LiveData is already successful, with no loading state and no request.
        countries?.let { return androidx.lifecycle.MutableLiveData(Resource.success(it)) }
        return object : NetworkUnboundResource<List<Jurisdiction>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Jurisdiction>>> = jurisdictionService.getCountries()

            override fun saveCallResult(body: List<Jurisdiction>?) {
                // A null body stores null, so the next call asks the server again.
                countries = body
            }
        }.asLiveData()
    }
}
