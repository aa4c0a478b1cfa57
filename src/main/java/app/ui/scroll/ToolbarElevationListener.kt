/*
 * Raises or lowers a toolbar's shadow as a RecyclerView scrolls. Each onScrolled call adds the
 * vertical delta to a running total, reads the toolbar's current elevation, and animates from
 * there to the zero_elevation dimension when the total is exactly 0, or to the raised_elevation
 * dimension otherwise.
 */
package app.ui.scroll

import android.animation.ObjectAnimator
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

class ToolbarElevationListener(private val toolbar: MaterialToolbar, private val context: Context, private val duration: Long = 100) : RecyclerView.OnScrollListener() {

    /**
     * Running sum of every dy received; it returns to 0 only when the list scrolls back by exactly
     * what it moved, e.g. +40 then -40.
     */
    private var scrolledDistance = 0
    private var elevation = 0f

    private fun animateElevation(targetElevation: Float) {
        // Animating from the stored current elevation means a new animation continues from
        // wherever an earlier one left off.
        val animator = ObjectAnimator.ofFloat(toolbar, "elevation", elevation, targetElevation)
            .apply { duration = this@ToolbarElevationListener.duration }

        animator.start()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        //Sum distances
        scrolledDistance += dy

        //Store current toolbar elevation
        elevation = toolbar.elevation.toFloat()
        val targetElevation:Float
        if (scrolledDistance == 0) {
            //No drop shadow
            targetElevation = context.resources.getDimension(R.dimen.zero_elevation)
        } else {
            //Drop shadow
            targetElevation = context.resources.getDimension(R.dimen.raised_elevation)
        }
        animateElevation(targetElevation)
    }

}
