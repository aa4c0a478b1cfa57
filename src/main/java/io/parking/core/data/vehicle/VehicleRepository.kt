package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.vehicle.VehicleService.VehicleBody

/**
 * The user's vehicles, read from the server on every request.
 */
class VehicleRepository(
    private val appExecutors: AppExecutors,
    private val vehicleService: VehicleService
) {

    fun getAll(): LiveData<Resource<List<Vehicle>>> = resource { vehicleService.getVehicles() }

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
        return resource {
            if (vehicleId == null) vehicleService.addVehicle(body) else vehicleService.updateVehicle(vehicleId, body)
        }
    }

    fun deleteVehicle(vehicleId: Long): LiveData<Resource<Void>> = resource { vehicleService.deleteVehicle(vehicleId) }

    private fun <T> resource(call: () -> LiveData<ApiResponse<T>>): LiveData<Resource<T>> {
        return object : NetworkUnboundResource<T>(appExecutors) {
            override fun createCall(): LiveData<ApiResponse<T>> = call()
        }.asLiveData()
    }
}
