/*
 * Supplies the current Orientation to callers through getOrientation.
 */
package app.orientation

interface OrientationProvider {
    fun getOrientation(): Orientation
}
