package app.orientation

/**
 * The primary orientation of an App context.
 */
enum class Orientation(val rawValue: String) {
    /**
     * Each rawValue is the lowercase form of its constant's name.
     */
    PORTRAIT("portrait"),
    LANDSCAPE("landscape")
}
