package app.vehicles

import androidx.lifecycle.ViewModel
import app.lifecycle.LiveEvent

class VehicleSharedViewModel : ViewModel(){
  var selectedVehicleId: Long? = null
  /**
   * True asks the vehicle list to retry a failed load; the list sets it back to false afterwards.
   */
  val refreshSignal = LiveEvent<Boolean>()

  /** A saved vehicle asks the list to refresh too. */
  fun vehicleSaved() = refreshSignal

  fun setSavedVehicleId(id: Long?) {
    selectedVehicleId = id
  }

}
