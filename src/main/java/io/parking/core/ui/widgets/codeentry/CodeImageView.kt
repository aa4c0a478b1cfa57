/*
 * An image view that adds two custom drawable states, empty and error, so that a state-list
 * drawable can change along with them.
 */
package io.parking.core.ui.widgets.codeentry

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.passportparking.mobile.parkwhiteplains.R

class CodeImageView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private val emptyState = intArrayOf(R.attr.state_empty)
    private val errorState = intArrayOf(R.attr.state_error)
    /**
     * Each setter rebuilds the drawable state and redraws, so a selector switches its image at
     * once.
     */
    var empty = true
        set(value)  {
            field = value
            refreshDrawableState()
            invalidate()
        }

    var error = false
        set(value) {
            field = value
            refreshDrawableState()
            invalidate()
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Two extra slots are reserved for the two states merged below.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (error) {
            mergeDrawableStates(drawableState, errorState)
        }
        if (empty) {
            mergeDrawableStates(drawableState, emptyState)
        }
        return drawableState
    }
}
