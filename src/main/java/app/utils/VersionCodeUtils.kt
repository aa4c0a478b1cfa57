/*
 * Reads the package's version code as a Long, using longVersionCode on Android P and later and the
 * deprecated int field on older versions.
 */
package app.utils

import android.content.pm.PackageInfo
import android.os.Build

fun PackageInfo.versionCodeCompat(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        this.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        this.versionCode.toLong()
    }
}
