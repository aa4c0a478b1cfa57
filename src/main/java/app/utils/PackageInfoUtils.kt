package app.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * Returns the package information of this context's own package, or null if it cannot be found.
 */
fun Context.packageInfoOrNull() : PackageInfo? {
    // Flags 0 asks for no extra details; an unknown package name yields null instead of throwing.
    return try {
        packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
