/*
 * Exposes one Boolean LiveEvent that holders of this ViewModel can post to and observe.
 */
package app.payment.checkout

import androidx.lifecycle.ViewModel
import app.lifecycle.LiveEvent

class GPayFlagViewModel : ViewModel() {
    val flag = LiveEvent<Boolean>()
}
