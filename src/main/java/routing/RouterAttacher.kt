/*
 * Attaches a Conductor router to an activity's container, passing the saved state so the router
 * can restore its backstack after recreation.
 */
package routing

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router

object RouterAttacher {
    fun attachRouter(activity: Activity, container: ViewGroup, savedInstanceState: Bundle?): Router =
        Conductor.attachRouter(activity, container, savedInstanceState)
}
