/*
 * Maps a login-type setting string to LoginType, matching values exactly and treating any unknown
 * string as BOTH.
 */
package app.preferences

enum class LoginType(val value: String) {
    PHONE("phone"),
    EMAIL("email"),
    BOTH("both");

    companion object {
        fun fromValue(value: String): LoginType {
            return when (value) {
                PHONE.value -> PHONE
                EMAIL.value -> EMAIL
                BOTH.value -> BOTH
                else -> BOTH
            }
        }
    }
}
