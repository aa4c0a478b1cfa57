/*
 * Frame that puts a progress bar over a button. Turning isLoading on hides the label, shows the
 * spinner and blocks clicks and focus; turning it off restores buttonText. Because buttonText is
 * stored apart from the label, text set during loading appears once loading ends. Colour is a
 * MODULATE blend filter on the button background, taken from buttonColor or from the first
 * LoadingButton attribute.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.passportparking.mobile.parkwhiteplains.R

class LoadingButton(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    var button: Button? = null
    private var progressBar: ProgressBar? = null

    var buttonText: String? = ""
        set(value) {
            field = value
            if (!isLoading)
                button?.text = value
        }

    var isLoading = false
        set(isLoading) {
            // Setting the same value again does nothing, so the label is not overwritten twice.
            if (field != isLoading) {
                if (isLoading && !field) {
                    progressBar?.visibility = View.VISIBLE
                    button?.text = ""
                    button?.isClickable = false
                    button?.isFocusable = false
                }
                else {
                    progressBar?.visibility = View.GONE
                    button?.text = buttonText
                    button?.isClickable = true
                    button?.isFocusable = true
                }
                field = isLoading
                invalidate()
            }
        }

    var buttonColor: Int? = null
        set(value) {
            field = value
            if (value != null) {
                // MODULATE multiplies the background's colours by the given colour.
                val filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(value, BlendModeCompat.MODULATE)
                button?.background?.colorFilter = filter
            }
        }

    /**
     * Renamed on the JVM because the isLoading property already generates setLoading(boolean).
     */
    @JvmName("updateLoading")
    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    /**
     * Renamed for the same reason: buttonColor already generates setButtonColor.
     */
    @JvmName("updateButtonColor")
    fun setButtonColor(color: Int?) {
        buttonColor = color
    }

    init {
        View.inflate(context, R.layout.view_loading_button, this)
        button = findViewById(R.id.button)
        progressBar = findViewById(R.id.progressBar)

        context.theme.obtainStyledAttributes(attrs, R.styleable.LoadingButton, 0, 0).apply {
            try {
                buttonText = getString(1)
                // 0 is read as "not set", so a fully transparent colour cannot be requested
                // through this attribute.
                val buttonColor = getColor(0, 0)
                if (buttonColor != 0) {
                    val filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(buttonColor, BlendModeCompat.MODULATE)
                    button?.background?.colorFilter = filter
                }
            }
            finally {
                recycle()
            }
        }
    }

    /**
     * Only the inner button is enabled or disabled, and it is dimmed to half alpha while disabled.
     * The frame's own enabled state is left unchanged.
     */
    override fun setEnabled(isEnabled: Boolean) {
        button?.isEnabled = isEnabled
        button?.alpha = if (isEnabled) 1.0f else 0.5f
    }
}
