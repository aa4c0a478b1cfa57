package io.parking.core.data.db

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Date-times are stored as ISO-8601 text with offset, which SQLite's datetime() understands.
 */
object DateTypeConverter {
    private val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun fromOffsetDateTime(value: OffsetDateTime?): String? = value?.format(formatter)

    fun toOffsetDateTime(value: String?): OffsetDateTime? = value?.let { OffsetDateTime.parse(it, formatter) }
}
