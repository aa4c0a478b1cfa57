/*
 * Lists money rounding modes keyed by their resource text. fromValue matches text exactly and
 * falls back to NONE for unknown text.
 */
package app.preferences

enum class RoundingType(val value: String) {
    DOWN("down"),
    UP("up"),
    NORMAL("normal"),
    NONE("none");

    companion object {
        fun fromValue(value: String): RoundingType {
            return when (value) {
                DOWN.value -> DOWN
                UP.value -> UP
                NORMAL.value -> NORMAL
                NONE.value -> NONE
                else -> NONE
            }
        }
    }
}
