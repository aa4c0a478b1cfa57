/*
 * Single-method interfaces that supply a fresh id string and the current time as ISO 8601 text.
 */
package providers

fun interface UuidProvider {
    fun generateUUID(): String
}

fun interface FormattedTimeProvider {
    fun currentTimeIso8601Formatted(): String
}
