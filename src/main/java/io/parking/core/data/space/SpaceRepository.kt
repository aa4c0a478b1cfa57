package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * Spaces are read page by page. getSpaces returns every page loaded so far for the zone, fresh
 * from the server; nextPage grows that count by one page.
 */
class SpaceRepository(
    private val appExecutors: AppExecutors,
    private val spaceService: SpaceService
) {
    private val loadedCounts = ConcurrentHashMap<Long, Int>()

    fun getSpaces(zoneId: Long): LiveData<Resource<List<Space>>> {
        val limit = loadedCounts[zoneId]?.coerceAtLeast(PAGE_SIZE) ?: PAGE_SIZE
        return object : NetworkUnboundResource<List<Space>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Space>>> = spaceService.getSpaces(zoneId, 0, limit)

            override fun saveCallResult(body: List<Space>?) {
                loadedCounts[zoneId] = body?.size ?: 0
            }
        }.asLiveData()
    }

    fun getSpaceByNumber(zoneId: Long, spaceNumber: String): LiveData<Resource<Space>> {
        return object : NetworkUnboundResource<Space>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<Space>> = spaceService.getSpace(zoneId, spaceNumber)
        }.asLiveData()
    }

    /**
     * Loads the page after the ones already loaded; the data is true when it held any space.
     */
    fun nextPage(zoneId: Long): LiveData<Resource<Boolean>> {
        val offset = loadedCounts[zoneId] ?: 0
        val page = object : NetworkUnboundResource<List<Space>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Space>>> = spaceService.getSpaces(zoneId, offset, PAGE_SIZE)

            override fun saveCallResult(body: List<Space>?) {
                loadedCounts[zoneId] = offset + (body?.size ?: 0)
            }
        }.asLiveData()
        val result = MediatorLiveData<Resource<Boolean>>()
        result.addSource(page) { resource ->
            result.value = Resource(resource.status, resource.data?.isNotEmpty(), resource.message, resource.error)
        }
        return result
    }

    companion object {
        private const val PAGE_SIZE = 50
    }
}
