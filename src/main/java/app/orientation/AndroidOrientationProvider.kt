package app.orientation

import android.app.Application
import android.content.res.Configuration

/**
 * Provide the current orientation from the Android api.
 * This expects to be given the global application context, rather than the context for the activity.
 */
class AndroidOrientationProvider(
    private val application: Application
) : OrientationProvider {

    /**
     * Throws IllegalStateException for any configuration code other than portrait or landscape,
     * such as ORIENTATION_UNDEFINED; there is no default.
     */
    override fun getOrientation(): Orientation =
        when (val orientation = application.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> error("Unknown android orientation code (= $orientation)")
        }
}
