package app.screens

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * Sets horizontal push and pop change handlers on the transaction.
 *
 * @param reverse: passed to the push change handler only
 */
fun RouterTransaction.withHorizontalTransition(reverse: Boolean = true): RouterTransaction {
    // The pop handler always uses the default argument of HorizontalChangeHandler.
    return this.pushChangeHandler(HorizontalChangeHandler(reverse)).popChangeHandler(HorizontalChangeHandler())
}
