package clock

import org.threeten.bp.OffsetDateTime

/**
 * Device time since boot, and the current wall-clock time.
 */
interface Clock {
    fun bootTimeMillis(): Long

    fun uptimeMillis(): Long

    fun bootCount(): Int?

    companion object {
        fun now(): OffsetDateTime = OffsetDateTime.now()
    }
}
