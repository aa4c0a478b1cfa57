/*
 * Fetches rates from RateService through four entry points. Each one wraps a single GET in an
 * anonymous NetworkUnboundResource and returns its asLiveData() stream of Resource<Rate>. The
 * entry points differ only in the endpoint and the query map they build.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

class RateRepository constructor(
        val rateService: RateService,
        val appExecutors: AppExecutors
) {

    fun getRateForSession(sessionId: Long): LiveData<Resource<Rate>> = object: NetworkUnboundResource<Rate>(appExecutors) {
        // createCall is how the resource obtains its response. The session id is sent as
        // internal_session_id on the newer endpoint.
        public override fun createCall(): LiveData<ApiResponse<Rate>> = rateService.getRate(mapOf("internal_session_id" to sessionId))
    }.asLiveData()

    /**
     * The legacy endpoint takes the same id under the session_id key instead.
     */
    fun getLegacyRateForSession(sessionId: Long): LiveData<Resource<Rate>> = object: NetworkUnboundResource<Rate>(appExecutors) {
        public override fun createCall(): LiveData<ApiResponse<Rate>> = rateService.getLegacyRate(mapOf("session_id" to sessionId))
    }.asLiveData()

    fun getLegacyRateForZone(zoneId: Long, rateType: Rate.Type, reference: Long): LiveData<Resource<Rate>> = object: NetworkUnboundResource<Rate>(appExecutors) {
        // rateType.key names the parameter that carries reference. With mapOf, a duplicate key
        // keeps the last value, so zone_id would win.
        public override fun createCall(): LiveData<ApiResponse<Rate>> = rateService.getLegacyRate(mapOf(rateType.key to reference, "zone_id" to zoneId))
    }.asLiveData()

    /**
     * Example: with lpn "ABC" and everything else null, the map sent is vehicle_plate=ABC and
     * zone_id=zoneUuid.
     */
    fun getRateForZone(zoneUuid: String,
                       spaceNumber: String?,
                       lpn: String?,
                       state: String?,
                       countryCode: String?): LiveData<Resource<Rate>> = object: NetworkUnboundResource<Rate>(appExecutors) {
        // Only non-null values are sent as query parameters.
        @Suppress("UNCHECKED_CAST")
        public override fun createCall(): LiveData<ApiResponse<Rate>> = rateService.getRate(
                listOf("vehicle_plate" to lpn,
                        "vehicle_state" to state,
                        "vehicle_country" to countryCode,
                        "space_number" to spaceNumber,
                        "zone_id" to zoneUuid)
                        .filter {
                            // filter returns a List<Pair<String, Any?>>, so toMap yields
                            // Map<String, Any?>. The unchecked cast holds only because nulls were
                            // removed first.
                            it.second != null
                        }.toMap() as Map<String, Any>
        )
    }.asLiveData()
}
