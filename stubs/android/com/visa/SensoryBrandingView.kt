// Stand-in for Visa's sensory branding view (com.visa.SensoryBrandingView, not served): a plain View with
// the members the app calls; its animation completes at once, so the app's after-payment step runs.
package com.visa

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SensoryBrandingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var backdropColor: Int = 0
    var isSoundEnabled: Boolean = false

    fun animate(completion: (Error?) -> Unit) = completion(null)
}
