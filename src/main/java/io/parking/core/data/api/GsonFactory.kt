package io.parking.core.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import io.parking.core.data.db.DateTypeConverter
import org.threeten.bp.OffsetDateTime

/**
 * The Gson used for the API and for the JSON stored in the database: date-times travel as
 * ISO-8601 strings with offset, e.g. "2024-03-01T10:15:00-05:00".
 */
object GsonFactory {

    private object OffsetDateTimeAdapter : TypeAdapter<OffsetDateTime>() {
        override fun write(out: JsonWriter, value: OffsetDateTime?) {
            if (value == null) out.nullValue() else out.value(DateTypeConverter.fromOffsetDateTime(value))
        }

        override fun read(reader: JsonReader): OffsetDateTime? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return DateTypeConverter.toOffsetDateTime(reader.nextString())
        }
    }

    fun create(): Gson = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeAdapter)
        .create()
}
