/*
 * Builds one cell of a code entry from two full-size layers: a CodeImageView drawn behind a
 * centered TextView. Setting text also marks the background as empty or filled, so its state
 * drawable follows the content. setError switches the background's error state, and setShowText
 * switches masking of the character.
 */
package views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import io.parking.core.ui.widgets.codeentry.CodeImageView

/**
 * One character cell of a code field: a state drawable (empty, error) behind the character.
 * With text hidden, the character is masked.
 */
class CodeCell(context: Context) : FrameLayout(context) {

    private val background = CodeImageView(context)
    private val textView = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        // Added first so that it draws beneath the text.
        addView(background, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
            // The empty state is kept in step only through this setter; text set on textView
            // directly would bypass it.
            background.empty = value.isEmpty()
        }

    fun setShowText(show: Boolean) {
        // A null transformation shows the characters as typed; the password method masks each one.
        textView.transformationMethod = if (show) null else PasswordTransformationMethod.getInstance()
    }

    fun setTextSize(sizePx: Int) {
        // Raw pixels, so the size is not scaled by the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx.toFloat())
    }

    fun setCodeStateListDrawable(drawable: Drawable?) {
        background.setImageDrawable(drawable)
    }

    fun setCellPadding(horizontal: Int, vertical: Int) {
        // Padding applies to the text layer only; the background still fills the whole cell.
        textView.setPadding(horizontal, vertical, horizontal, vertical)
    }

    fun setError(error: Boolean) {
        background.error = error
    }
}
