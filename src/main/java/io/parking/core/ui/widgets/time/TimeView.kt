/*
 * Shows labelled parking details in a table, with a header that expands and collapses a child
 * section by animating its height. Each value setter writes its label and value into a container's
 * labelText and valueText, and endTime also formats the time in timezone and hides its row when
 * null. On construction, waitForChildLayout forces the end-time row visible, and
 * HeightLayoutChangeListener records the child's height on a layout pass.
 * EndTimeVisibilityRunnable then resets the row's visibility. animateToggle uses the recorded
 * height, so that measurement must happen before a toggle can show anything.
 */
package io.parking.core.ui.widgets.time

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import dates.toDisplayTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

class TimeView : TableLayout {

    var canToggle = true
    /**
     * Pixel height of the collapsible child, recorded by HeightLayoutChangeListener; it stays 0
     * until then, so a toggle before that animates between zero and zero.
     */
    private var childHeight: Int = 0
    /**
     * Set only when waitForChildLayout has to force the end-time row visible;
     * EndTimeVisibilityRunnable reads it to decide the row's visibility after measuring.
     */
    private var endTimeShown = false
    /**
     * These labels must be assigned before the matching value property, because each setter reads
     * its label and an unset lateinit throws.
     */
    lateinit var spaceOrLPNlabel: String
    lateinit var zoneNameLabel: String
    lateinit var zoneNumberLabel: String

    internal var allViewIsInitialized: Boolean = false

    /**
     * Parsed by ZoneId.of whenever a non-null endTime is set, so it must be assigned first and
     * hold a valid zone id.
     */
    lateinit var timezone: String

    var spaceOrLPN: String = ""
        set(value) {
            field = value

            findViewById<View>(ViewIds.spaceOrLPNContainer).apply {
                findViewById<TextView>(ViewIds.labelText).text = spaceOrLPNlabel
                findViewById<TextView>(ViewIds.valueText).text = value
            }
        }

    var zoneName: String = ""
        set(value) {
            field = value

            findViewById<View>(ViewIds.zoneNameContainer).apply {
                findViewById<TextView>(ViewIds.labelText).text = zoneNameLabel
                findViewById<TextView>(ViewIds.valueText).text = value
            }
        }

    var zoneNumber: String = ""
        set(value) {
            field = value

            findViewById<View>(ViewIds.zoneNumberContainer).apply {
                findViewById<TextView>(ViewIds.labelText).text = zoneNumberLabel
                findViewById<TextView>(ViewIds.valueText).text = value
            }
        }

    var endTime: OffsetDateTime? = null
        set(value) {
            field = value

            // A null time hides the whole row; otherwise both its texts are filled.
            findViewById<View>(ViewIds.endTimeContainer).visibility = if (value != null) View.VISIBLE else View.GONE

            if (value != null) {
                findViewById<View>(ViewIds.endTimeContainer).apply {
                    findViewById<TextView>(ViewIds.labelText).text = context.getString(R.string.end_time)

                    findViewById<TextView>(ViewIds.valueText).text = value.toDisplayTime(context, ZoneId.of(timezone))
                }
            }
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_time, this)
        setupViews()
    }

    /**
     * Makes the end-time row visible so the recorded height includes it, then hands off to
     * HeightLayoutChangeListener. If the child is already laid out with no pending layout, this
     * happens at once. Otherwise a one-shot listener waits for the child's first layout pass.
     */
    private fun waitForChildLayout() {
        findViewById<LinearLayout>(ViewIds.childView).apply {
            when {
                ViewCompat.isLaidOut(this) && !isLayoutRequested -> {
                    if(this@TimeView.findViewById<View>(ViewIds.endTimeContainer).visibility != View.VISIBLE) {
                        this@TimeView.findViewById<View>(ViewIds.endTimeContainer).apply {
                            visibility = View.VISIBLE
                            endTimeShown = true
                        }
                    }
                    // The listener reads the height on the child's next layout pass, such as the
                    // one the visibility change above requests.
                    this@TimeView.findViewById<LinearLayout>(ViewIds.childView).addOnLayoutChangeListener(HeightLayoutChangeListener(this@TimeView))
                }
                else ->
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed first so this runs once per waitForChildLayout call.
                            view.removeOnLayoutChangeListener(this)
                            if(this@TimeView.findViewById<View>(ViewIds.endTimeContainer).visibility != View.VISIBLE) {
                                this@TimeView.findViewById<View>(ViewIds.endTimeContainer).apply {
                                    visibility = View.VISIBLE
                                    endTimeShown = true
                                }
                            }
                            this@TimeView.findViewById<LinearLayout>(ViewIds.childView).addOnLayoutChangeListener(HeightLayoutChangeListener(this@TimeView))
                        }
                    })
            }
        }
    }

    /**
     * Runs from setupViews in the constructor, while canToggle still holds its initial true, and
     * again after each expand. With canToggle false it hides the icon instead of tinting it.
     */
    private fun applyToggleTint() {
        if(canToggle) {
            val backgroundColor = ContextCompat.getColor(context, R.color.black)
            findViewById<AppCompatImageView>(ViewIds.toggleIcon)
                .setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
        } else {
            findViewById<AppCompatImageView>(ViewIds.toggleIcon).visibility = View.GONE
        }
    }

    private fun setupViews() {
        applyToggleTint()

        waitForChildLayout()

        // Clicks are ignored while canToggle is false; animateToggle itself does not check
        // canToggle, so direct calls still toggle.
        findViewById<ConstraintLayout>(ViewIds.headerContainer).setOnClickListener { view ->
            if (!canToggle) return@setOnClickListener
            (findViewById<AppCompatImageView>(ViewIds.toggleIcon))
                .startAnimation(AnimationUtils.loadAnimation(context, R.anim.bounce))
            animateToggle()
        }
    }

    private fun updateToggleIcon(isExpanding: Boolean) {
        if (isExpanding) {
            applyToggleTint()
        } else {
            findViewById<AppCompatImageView>(ViewIds.toggleIcon).clearColorFilter()
        }
    }

    fun animateToggle() {
        // Header clicks stay disabled until an end listener below restores them, so a second
        // toggle cannot start during the animation.
        findViewById<ConstraintLayout>(ViewIds.headerContainer).isClickable = false

        // Any state other than VISIBLE, GONE or INVISIBLE, counts as collapsed and starts an
        // expand.
        val isExpanding = findViewById<LinearLayout>(ViewIds.childView).visibility != View.VISIBLE

        val animator = if (isExpanding) ValueAnimator.ofFloat(0f, 1f) else ValueAnimator.ofFloat(1f, 0f)

        animator.duration = 300

        animator.interpolator = AccelerateDecelerateInterpolator()

        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float

            val view = findViewById<LinearLayout>(ViewIds.childView)

            // Height follows the animated fraction: with childHeight 400, a fraction of 0.25 gives
            // a 100-pixel child. requestLayout makes each new height take effect.
            view.layoutParams.height = (childHeight * value).toInt()

            view.requestLayout()
        }

        if (isExpanding) {
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    // Made visible at the start so the growth from height 0 is seen.
                    findViewById<LinearLayout>(ViewIds.childView).visibility = View.VISIBLE
                }

            })
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(

                    animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(
                    animation: Animator) {
                    findViewById<ConstraintLayout>(ViewIds.headerContainer).isClickable = true
                    updateToggleIcon(true)
                }

            })
        } else {
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(

                    animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(
                    animation: Animator) {
                    // Set GONE only once the height has reached 0, so the shrink is seen first.
                    findViewById<LinearLayout>(ViewIds.childView).visibility = View.GONE
                    findViewById<ConstraintLayout>(ViewIds.headerContainer).isClickable = true
                    updateToggleIcon(false)
                }
            })
        }

        animator.start()
    }

    /**
     * If waitForChildLayout forced the end-time row visible, this hides it again; if the row was
     * already visible, it stays visible.
     */
    private class EndTimeVisibilityRunnable(private val timeView: TimeView) : Runnable {
        override fun run() {
            timeView.findViewById<View>(ViewIds.endTimeContainer)
                .visibility = if (!timeView.endTimeShown) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    // Records the laid-out height of the collapsible child so it can be animated.
    private class HeightLayoutChangeListener(private val timeView: TimeView) :
        View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // One-shot, so only the first layout pass after registration is recorded.
            v.removeOnLayoutChangeListener(this)

            timeView.childHeight = v.height

            // Posted so the visibility change runs after the current layout pass instead of inside
            // it.
            timeView.findViewById<LinearLayout>(ViewIds.childView).post(
                EndTimeVisibilityRunnable(timeView)
            )
        }

    }

    companion object
}
