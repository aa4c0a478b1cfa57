/*
 * Loading bar made of a line image that an ObjectAnimator slides horizontally across the view. The
 * animator is built lazily at the first measure, once the width is known. startLoader plays it.
 * requestStop sets a flag that the listener reads at the next start or repeat, so the run ends at
 * a sweep boundary rather than mid-sweep.
 */
package io.parking.core.ui.widgets

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.passportparking.mobile.parkwhiteplains.R
import java.lang.ref.WeakReference

open class LoaderBar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    internal var animator: ObjectAnimator? = null
    internal var stopRequested: Boolean = false
    internal var loaderView: View
    /**
     * Duration in milliseconds, read from the first LoaderBar attribute when it is set.
     */
    private var duration: Float = 1500f
    private val animatorListener = LoaderAnimatorListener(this)

    init {
        // loaderView is the root that inflate returns, and setupAnimation later searches it for
        // the loaderLine image.
        loaderView = View.inflate(context, R.layout.view_loader_bar, rootView as ViewGroup)

        context.theme.obtainStyledAttributes(attrs, R.styleable.LoaderBar, 0, 0)
                .apply {
                    try {
                        duration = getFloat(0, duration)
                    } finally {
                        recycle()
                    }
                }
    }

    private fun setupAnimation(view: View?, width: Int) {
        val loaderLine: ImageView? = view?.findViewById(R.id.loaderLine)
        // The cast requires loaderLine to exist and to carry RelativeLayout.LayoutParams.
        val layoutParams = loaderLine?.layoutParams as LayoutParams
        // A negative left margin equal to the width starts the line one full width off the left
        // edge.
        layoutParams.setMargins(width * -1, 0, 0, 0)
        loaderLine?.layoutParams = layoutParams

        // With width 400, the line moves from -800 to 1000 px, so each sweep starts and ends off
        // screen.
        animator = ObjectAnimator.ofFloat(loaderLine,
                TRANSLATION_X,
                -2f.times(width),
                width.times(2.5).toFloat())
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.repeatMode = ValueAnimator.RESTART
        // One repeat means each start plays two sweeps, 3000 ms in total at the default duration.
        animator?.repeatCount = 1
        animator?.duration = duration.toLong()
        animator?.setAutoCancel(true)
        animator?.addListener(animatorListener)
    }

    /**
     * Only flags a stop while the animator is started or running; otherwise the call does nothing.
     */
    fun requestStop() {
        if (animator != null)
            if (animator!!.isStarted || animator!!.isRunning)
                stopRequested = true
    }

    fun startLoader() {
        if (animator != null && !(animator!!.isStarted && animator!!.isRunning))
            animator?.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Built only once, so later width changes do not rebuild the animation.
        if (animator == null)
            setupAnimation(loaderView, width)
    }

    private class LoaderAnimatorListener(loaderBar: LoaderBar) : Animator.AnimatorListener {
        private val loaderBarReference = WeakReference(loaderBar)
        private var loaderBar = loaderBarReference.get()

        override fun onAnimationRepeat(animation: Animator?) {
            if (loaderBar == null)
                loaderBar = loaderBarReference.get()
            // A stop requested during the first sweep ends the run at the end values instead of
            // playing the second sweep.
            if (loaderBar?.stopRequested == true) {
                loaderBar?.animator?.setupEndValues()
                loaderBar?.animator?.end()
            }
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (loaderBar == null)
                loaderBar = loaderBarReference.get()
            // Clearing the flag lets the next startLoader play normally.
            loaderBar?.stopRequested = false
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {
            if (loaderBar == null)
                loaderBar = loaderBarReference.get()
            // A stop flagged before this start ends the run at once. The listener also removes
            // itself, so later repeats and ends are no longer handled here.
            if (loaderBar?.stopRequested == true) {
                loaderBar?.animator?.removeListener(this)
                loaderBar?.animator?.setupEndValues()
                loaderBar?.animator?.end()
                loaderBar?.stopRequested = false
            }
        }
    }
}
