package app.account

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.resources.ViewIds
import com.bluelinelabs.conductor.Controller
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.scenes.pager.PagerActivity

/** The Account tab of the home pager and the screens its rows open (the user is signed in). */
object AccountScreens {
    fun accountTab(): PagerActivity {
        // Started activities are recorded app-wide: pass over the splash's, which may come late.
        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        check(waitFor { pager.findViewById<RecyclerView>(ViewIds.accountList)?.let { it.childCount > 1 } == true })
        pager.showPage(PagerActivity.Page.ACCOUNT)
        return pager
    }

    fun menu(pager: PagerActivity): RecyclerView = pager.findViewById(ViewIds.accountList)

    /** Taps the row of [list] showing [text]. */
    fun click(list: RecyclerView, text: String) = check(waitFor {
        val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
        // Only rows on the screen are laid out: scroll on, and back to the top at the end.
        if (row == null) { if (list.canScrollVertically(1)) list.scrollBy(0, 100) else list.scrollToPosition(0) }
        row?.let { clickable(it).performClick() } == true
    }) { "no row $text in ${texts(list)}" }

    /** Taps a row of the Account tab and follows to the ControllerActivity it starts. */
    fun open(pager: PagerActivity, row: String): ControllerActivity {
        click(menu(pager), row)
        return AppDriver.followTo(pager, ControllerActivity::class.java)
    }

    /** Waits for [type] on top of the activity's router with its view attached. */
    fun <T : Controller> await(activity: ControllerActivity, type: Class<T>): T {
        fun top() = activity.router.backstack.lastOrNull()?.controller
        check(waitFor { top().let { type.isInstance(it) && it!!.isAttached } }) {
            "${type.simpleName} not shown; top is ${top()?.javaClass?.simpleName}: ${texts(activity)}"
        }
        return type.cast(top())
    }

    private fun clickable(v: View): View = if (v.hasOnClickListeners() || v !is ViewGroup) v
        else (0 until v.childCount).map { v.getChildAt(it) }.firstOrNull { it.hasOnClickListeners() } ?: v
}
