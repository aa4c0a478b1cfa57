/*
 * Holds the zone, space and vehicle chosen during parking selection, plus nullable flags set
 * directly by callers and LiveData that observers watch for loading and error display.
 */
package app.checkout

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone

class ParkingSelectionViewModel: ViewModel() {
    var zone: Zone? = null
    var space: Space? = null
    var vehicle: Vehicle? = null
    var validated: Boolean? = null

    val loading = MutableLiveData<Boolean>()
    val showError = MutableLiveData<Boolean>()
    var shouldShowReceipt: Boolean? = null
}
