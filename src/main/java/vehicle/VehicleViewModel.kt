package vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import jurisdiction.JurisdictionResult

/**
 * State of the add/edit vehicle screen: the chosen jurisdiction, the plate rule from the app
 * settings, and the load, save and delete calls.
 */
class VehicleViewModel(
    private val repository: VehicleRepository,
    private val jurisdictionRepository: JurisdictionRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    enum class ErrorType { SERVER, JURISDICTION_NOT_FOUND }

    private val loading = MutableLiveData<Boolean>()
    private val errors = MutableLiveData<ErrorType?>()
    private val jurisdiction = MutableLiveData<JurisdictionResult>()
    private var jurisdictions: List<Jurisdiction>? = null
    private var alphanumericPlateRequired: Boolean? = null

    fun loading(): LiveData<Boolean> = loading

    fun errors(): LiveData<ErrorType?> = errors

    fun jurisdiction(): LiveData<JurisdictionResult> = jurisdiction

    fun setJurisdiction(result: JurisdictionResult) {
        jurisdiction.value = result
    }

    /** Null until the app settings have said whether plates must be letters and digits only. */
    fun isAlphanumericPlateRequired(): Boolean? = alphanumericPlateRequired

    fun setAlphanumericPlateRequired(required: Boolean) {
        alphanumericPlateRequired = required
    }

    fun appSettings(): LiveData<Resource<AppSettings>> = settingsRepository.getSettings(true)

    fun loadVehicle(id: Long): LiveData<Resource<Vehicle>> = repository.getVehicle(id)

    /**
     * A null id adds a vehicle, any other id updates it. The jurisdiction is the one last set; a
     * subdivision is sent with its full code ("US-NY").
     */
    fun saveVehicle(nickname: String?, licensePlate: String, id: Long?): LiveData<Resource<Vehicle>> {
        val selected = jurisdiction.value
        return trackLoading(repository.saveVehicle(id, licensePlate, nickname, selected?.getDisplayCode() ?: "", selected?.getFullCode()))
    }

    fun deleteVehicle(id: Long): LiveData<Resource<Void>> = trackLoading(repository.deleteVehicle(id))

    /** Loads the countries and keeps them for loadJurisdiction; the result carries the status only. */
    fun loadJurisdictions(): LiveData<Resource<Void>> = jurisdictionRepository.loadCountries().map { resource ->
        resource.data?.let { jurisdictions = it }
        if (resource.status == Status.ERROR) errors.value = ErrorType.SERVER
        Resource<Void>(resource.status, null, resource.message, resource.error)
    }

    /**
     * Picks the country, or its subdivision when a state code ("NY") is given, from the loaded
     * countries.
     */
    fun loadJurisdiction(countryCode: String, state: String?) {
        val country = jurisdictions?.firstOrNull { it.code.equals(countryCode, ignoreCase = true) }
        val result = if (state.isNullOrEmpty()) {
            country?.let { JurisdictionResult(it.name, it.code, null) }
        } else {
            country?.subdivisions?.firstOrNull { it.code.equals("${country.code}-$state", ignoreCase = true) }
                ?.let { JurisdictionResult(it.name, state.uppercase(), country.code) }
        }
        if (result == null) errors.value = ErrorType.JURISDICTION_NOT_FOUND else jurisdiction.value = result
    }

    private fun <T> trackLoading(source: LiveData<Resource<T>>): LiveData<Resource<T>> = source.map {
        loading.value = it.status == Status.LOADING
        it
    }
}
