package app.screens

import com.bluelinelabs.conductor.RouterTransaction

/**
 * Sets horizontal push and pop change handlers on the transaction.
 *
 * @param reverse: passed to the push change handler only
 */
fun RouterTransaction.withHorizontalTransition(reverse: Boolean = true): RouterTransaction {
    // The pop handler always uses the default argument of h2.c_2.
    return this.pushChangeHandler(h2.c_2(reverse)).popChangeHandler(h2.c_2())
}
