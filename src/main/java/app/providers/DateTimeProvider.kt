/*
 * Gives the current date-time with the system zone offset from one place.
 */
package app.providers

import org.threeten.bp.OffsetDateTime

object DateTimeProvider {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
