/*
 * Every vehicle request is wrapped by resource into a NetworkUnboundResource, which turns the
 * service's ApiResponse LiveData into Resource LiveData. getAll hangs its request off the changes
 * trigger. saveVehicle and deleteVehicle pass their results through changing, which pushes a new
 * value into changes on success, so each observed getAll list issues a fresh getVehicles call.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.vehicle.VehicleService.VehicleBody

/**
 * The user's vehicles, read from the server on every request; lists from getAll() read them again
 * after each successful save or delete.
 */
class VehicleRepository(
    private val appExecutors: AppExecutors,
    private val vehicleService: VehicleService
) {

    /**
     * Starts out holding Unit so getAll fetches as soon as it is observed; LiveData dispatches
     * every set even when the value is equal, so a repeated Unit still refreshes.
     */
    private val changes = MutableLiveData(Unit)

    fun getAll(): LiveData<Resource<List<Vehicle>>> = changes.switchMap { resource { vehicleService.getVehicles() } }

    fun getVehicle(vehicleId: Long): LiveData<Resource<Vehicle>> = resource { vehicleService.getVehicle(vehicleId) }

    /**
     * Adds the vehicle, or changes the one with vehicleId when given.
     */
    fun saveVehicle(
        vehicleId: Long?,
        licensePlateNumber: String,
        nickname: String?,
        countryCode: String,
        subdivision: String?
    ): LiveData<Resource<Vehicle>> {
        val body = VehicleBody(licensePlateNumber, nickname, countryCode, subdivision)
        // The map in changing runs only while the returned LiveData is observed, so a save whose
        // result nobody observes does not refresh getAll.
        return changing(resource {
            if (vehicleId == null) vehicleService.addVehicle(body) else vehicleService.updateVehicle(vehicleId, body)
        })
    }

    fun deleteVehicle(vehicleId: Long): LiveData<Resource<Void>> = changing(resource { vehicleService.deleteVehicle(vehicleId) })

    private fun <T> changing(source: LiveData<Resource<T>>): LiveData<Resource<T>> = source.map {
        if (it.status == Status.SUCCESS) changes.value = Unit
        it
    }

    private fun <T> resource(call: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> {
        return object : NetworkUnboundResource<T>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<T>> = call()
        }.asLiveData()
    }
}
