/*
 * Supplies Clock times from Android: boot time is wall-clock time minus the elapsed time since
 * boot, sleep included.
 */
package device

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import clock.Clock

class DeviceClock(private val context: Context) : Clock {
    override fun bootTimeMillis(): Long {
        return System.currentTimeMillis() - uptimeMillis()
    }

    override fun uptimeMillis(): Long {
        return SystemClock.elapsedRealtime()
    }

    /**
     * Returns null below API 24, where the boot count setting does not exist.
     */
    override fun bootCount(): Int? {
        return if (Build.VERSION.SDK_INT >= 24) {
            return Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        } else null
    }
}
