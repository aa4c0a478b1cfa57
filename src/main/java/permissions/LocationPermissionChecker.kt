/*
 * Answers whether the app may use the device location, counting either the precise grant or the
 * approximate grant as enough.
 */
package permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object LocationPermissionChecker {

    /**
     * True when fine or coarse location is granted; false without a context.
     */
    fun hasLocationPermission(context: Context?): Boolean {
        if (context == null) return false
        // Fine location is checked first, and coarse only when fine is denied, so holding either
        // one returns true.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Gives the same answer as hasLocationPermission for a context known to be non-null.
     */
    fun isGranted(context: Context): Boolean = hasLocationPermission(context)

    /**
     * Compares the current grant state of one permission with PERMISSION_GRANTED.
     */
    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
