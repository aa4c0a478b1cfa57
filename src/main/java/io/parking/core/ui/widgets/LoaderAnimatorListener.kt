/*
 * Shows the loader bar's line image while its animator runs and hides it when the animator ends. A
 * stop request takes effect only at the next repeat, so the current cycle finishes first.
 */
package io.parking.core.ui.widgets

import android.animation.Animator
import android.view.View
import android.widget.ImageView

import com.passportparking.mobile.parkwhiteplains.R

class LoaderAnimatorListener internal constructor(private val loaderBar: LoaderBar) : Animator.AnimatorListener {

    override fun onAnimationEnd(animator: Animator) {
        loaderBar.loaderView.findViewById<ImageView>(R.id.loaderLine).visibility = View.INVISIBLE
        // Clearing the flag here lets a later start run until a new stop is requested.
        loaderBar.stopRequested = false
    }

    override fun onAnimationRepeat(animator: Animator) {
        // End the animation early once a stop has been requested.
        if (loaderBar.stopRequested) {
            loaderBar.animator?.end()
        }
    }

    override fun onAnimationStart(animator: Animator) {
        loaderBar.loaderView.findViewById<ImageView>(R.id.loaderLine).visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animator: Animator) {

    }
}
