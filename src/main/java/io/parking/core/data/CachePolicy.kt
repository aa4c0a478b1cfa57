package io.parking.core.data

import java.util.concurrent.TimeUnit

/**
 * How long cached rows stay valid.
 */
enum class CachePolicy(private val validMillis: Long) {
    SECOND(TimeUnit.SECONDS.toMillis(1)),
    DAYS_30(TimeUnit.DAYS.toMillis(30));

    /**
     * Rows updated at or before this time are stale.
     */
    fun minValidTime(): Long = System.currentTimeMillis() - validMillis
}
