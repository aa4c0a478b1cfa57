package vehicle.util

import io.parking.core.data.vehicle.Vehicle

/**
 * Returns the display name the end user will most likely recognize the [Vehicle] by. This is the
 * nick name if defined or the license plate number otherwise.
 */
val Vehicle.displayName: String?
  get() = nickname?.takeIf { it.isNotEmpty() } ?: licensePlateNumber
