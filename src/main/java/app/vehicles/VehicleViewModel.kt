/*
 * Holds the repository's vehicle stream; reload replaces it, so observers must observe again.
 */
package app.vehicles

import androidx.lifecycle.ViewModel
import io.parking.core.data.vehicle.VehicleRepository

class VehicleViewModel(
  private val repository: VehicleRepository
) : ViewModel(){
  var vehicles = repository.getAll()
    private set

  fun reload(){
    vehicles = repository.getAll()
  }
}
