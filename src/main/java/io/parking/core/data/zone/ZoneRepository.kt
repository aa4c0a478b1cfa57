/*
 * Serves zone data by combining the remote ZoneService with the Room cache in ZoneDao. Each method
 * builds a resource object on the shared executors and returns its LiveData of Resource. Nearby
 * searches always hit the network and replace the flagged nearby set. Single zones are read from
 * the cache until its time window passes. Number lookups go to the network only and are never
 * stored.
 */
package io.parking.core.data.zone

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import io.parking.core.data.AppExecutors
import io.parking.core.data.CachePolicy
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.getDistinct
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Default page size for nearby searches when the caller passes no limit.
 */
private const val NEARBY_ZONE_LIMIT = 20

@Singleton
class ZoneRepository @Inject constructor(
    val appExecutors: AppExecutors,
    val zoneDao: ZoneDao,
    val zoneService: ZoneService
) {

    fun getNearbyZones(
        searchLocation: Location,
        userLocation: Location = searchLocation,
        radius: Int? = null,
        limit: Int? = NEARBY_ZONE_LIMIT,
        offset: Int? = null
    ): LiveData<Resource<List<Zone>>> {
        return object : NetworkBoundResource<List<Zone>, List<Zone>>(
            appExecutors
        ) {
            /**
             * Every call requests fresh data, whatever the cache holds.
             */
            override fun shouldFetch(data: List<Zone>?) = true

            /**
             * Stamping the current time keeps these rows inside findById's validity window.
             * Passing them through updateNearby clears the flag on zones missing from this
             * response, so those zones drop out of getNearbyZones.
             */
            override fun saveCallResult(item: List<Zone>) {
                item.forEach { zone ->
                    zone.nearby = true
                    zone.updated = System.currentTimeMillis()
                }
                zoneDao.updateNearby(item)
            }

            override fun loadFromDb(): LiveData<List<Zone>?> {
                // Distance is computed from userLocation on each emission and is not stored. For
                // example, a search around a map point while the user stands elsewhere measures
                // from the user, not from the map point. distanceBetween writes metres into
                // results[0].
                return zoneDao.getNearbyZones().map { list ->
                    list?.map { zone ->
                        val results = FloatArray(1)
                        Location.distanceBetween(
                            userLocation.latitude,
                            userLocation.longitude,
                            zone.location.lat,
                            zone.location.lng,
                            results
                        )
                        zone.distance = results[0]
                        zone
                    }
                }
            }

            override fun createCall(): LiveData<ApiResponse<List<Zone>>> {
                // The search is centred on searchLocation, while distances are measured from
                // userLocation. Both are the same point unless the caller passes a separate user
                // location.
                return zoneService.getNearbyZones(
                    searchLocation.latitude,
                    searchLocation.longitude,
                    radius,
                    offset,
                    limit
                )
            }
        }.asLiveData()
    }

    fun getZoneById(zoneId: Long): LiveData<Resource<Zone>> {
        return object : NetworkBoundResource<Zone, Zone>(
            appExecutors,
            CachePolicy.SECOND
        ) {
            /**
             * findById yields null when the row is missing or its updated time is not after the
             * cache policy's cutoff, so both cases trigger a fetch.
             */
            override fun shouldFetch(data: Zone?): Boolean {
                return data == null
            }

            override fun saveCallResult(item: Zone) {
                //We don't want to overwrite nearby zone flag here
                val nearby = zoneDao.findByIdAsEntity(zoneId)?.nearby
                nearby?.let {
                    item.nearby = it
                }
                // The fresh timestamp puts the row back inside the window that loadFromDb filters
                // on.
                item.updated = System.currentTimeMillis()
                zoneDao.insert(item)
            }

            override fun loadFromDb(): LiveData<Zone> {
                return zoneDao.findById(zoneId, cachePolicy.minValidTime())
            }

            override fun createCall(): LiveData<ApiResponse<Zone>> {
                return zoneService.getZoneById(zoneId)
            }
        }.asLiveData().getDistinct()
    }

    fun getZoneByNumber(
        zoneNumber: String,
        userLocation: Location?,
        showInMap: Boolean?
    ): LiveData<Resource<List<Zone>>> {
        return object : NetworkUnboundResource<List<Zone>>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<List<Zone>>> {
                // With no user location, the request sends 0.0 for both latitude and longitude.
                return zoneService.getZoneByNumber(
                    zoneNumber,
                    userLocation?.latitude ?: 0.0,
                    userLocation?.longitude ?: 0.0,
                    showInMap
                )
            }
        }.asLiveData().getDistinct()
    }
}
