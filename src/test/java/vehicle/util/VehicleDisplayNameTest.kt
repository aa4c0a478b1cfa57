/*
 * Checks Vehicle.displayName: a non-empty nickname is shown, and an empty or null nickname falls
 * back to the second constructor argument.
 */
package vehicle.util

import io.parking.core.data.vehicle.Vehicle
import org.junit.Assert.assertEquals
import org.junit.Test

class VehicleDisplayNameTest {
    private fun vehicle(nickname: String?) =
        Vehicle(1, "ABC123", nickname, Vehicle.Jurisdiction("New York", "US", "US-NY"))

    @Test
    fun nicknameWinsUnlessMissingOrEmpty() {
        assertEquals("Work car", vehicle("Work car").displayName)
        assertEquals("ABC123", vehicle("").displayName)
        assertEquals("ABC123", vehicle(null).displayName)
    }
}
