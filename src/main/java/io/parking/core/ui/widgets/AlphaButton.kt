/*
 * Material button whose text always uses the accent colour and whose background alpha comes from
 * the first AlphaButton styled attribute, 0 to 255, defaulting to 255 (opaque).
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Custom button class which handles background transparency and sets the text color
 */
class AlphaButton(context: Context, attrs: AttributeSet) : MaterialButton(context, attrs) {

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.AlphaButton, 0, 0).apply {
            try {
                setTextColor(ContextCompat.getColor(context, R.color.accent))
                background.alpha = getInt(0, 255)
            } finally {
                // The typed array is recycled even if reading an attribute throws.
                recycle()
            }
        }
    }
}
