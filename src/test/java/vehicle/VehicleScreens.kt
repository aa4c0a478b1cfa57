/*
 * Test helpers that start ControllerActivity under Robolectric with the vehicles controller key,
 * then read the Conductor router's backstack to reach the controller on top. Callers open the
 * screen first, wait for a controller type with await, and only then look up its views or click
 * list rows. Each wait polls through AppDriver.waitFor, and a timeout fails through check with
 * AppDriver's texts of the screen in the message.
 */
package vehicle

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.AppDriver
import com.bluelinelabs.conductor.Controller
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType

/** Opens the vehicles screen as the account menu does and finds views on its controllers. */
object VehicleScreens {
    fun openVehicles(): ControllerActivity = AppDriver.launch(
        ControllerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra(CONTROLLER_KEY, ControllerType.VEHICLES_CONTROLLER)
    )

    /**
     * The top is the last backstack entry; last() throws NoSuchElementException if the router has
     * no controller yet.
     */
    fun top(activity: ControllerActivity): Controller = activity.router.backstack.last().controller

    /** Waits for [type] to be on top with its view attached. */
    fun <T : Controller> await(activity: ControllerActivity, type: Class<T>): T {
        // Requiring isAttached as well as the type means the controller has a view, so find's
        // view!! does not throw right after this.
        check(AppDriver.waitFor { top(activity).let { type.isInstance(it) && it.isAttached } }) {
            "${type.simpleName} not shown; top is ${top(activity).javaClass.simpleName}: ${AppDriver.texts(activity)}"
        }
        // Reads the top again, so a controller pushed after the wait succeeded makes this cast
        // throw.
        return type.cast(top(activity))
    }

    fun <T : View> Controller.find(id: Int): T = view!!.findViewById(id)

    /** Clicks the row of [list] whose texts include [text]. */
    fun clickRow(list: RecyclerView, text: String) {
        // Only rows currently laid out as children are searched, so a row scrolled out of view is
        // never found. The block is true only once performClick reports that a listener ran, so a
        // matching row with no click listener keeps the wait going until it times out.
        check(AppDriver.waitFor {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in AppDriver.texts(it) }
                ?.let { it.findViewWithClick().performClick() } == true
        }) { "no row $text in ${AppDriver.texts(list)}" }
    }

    /**
     * Depth first: a row without its own listener gives its first descendant that has one (a plain
     * row with a clickable button inside gives the button), and itself when none does.
     */
    private fun View.findViewWithClick(): View =
        if (hasOnClickListeners() || this !is android.view.ViewGroup) this
        else (0 until childCount).map { getChildAt(it).findViewWithClick() }.firstOrNull { it.hasOnClickListeners() } ?: this
}
