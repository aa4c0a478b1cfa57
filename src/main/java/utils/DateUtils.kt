/*
 * Current date and time at the system default offset, as a threeten OffsetDateTime.
 */
package utils

import org.threeten.bp.OffsetDateTime

object DateUtils {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
