/*
 * Wraps a Conductor Controller in a RouterTransaction.
 */
package app.payment2

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * Builds the transactions navigators push.
 */
open class BaseNavigator {

    /**
     * Push and pop use matching handlers, so going back slides the same way as going forward;
     * fadeTransaction does the same with fades.
     */
    fun transaction(controller: Controller): RouterTransaction =
        RouterTransaction.with(controller)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())

    fun fadeTransaction(controller: Controller): RouterTransaction =
        RouterTransaction.with(controller)
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())
}
