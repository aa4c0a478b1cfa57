/*
 * A span that draws its text unchanged but reports a wider size, so extraWidth pixels of empty
 * room follow the text.
 */
package app.input

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

class PaddedTextSpan(private val extraWidth: Int) : ReplacementSpan() {

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        text?.let {
            // The text is drawn at x with no offset, so the reserved extra width shows up only as
            // trailing space.
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Width is the sum of the single character widths plus the extra padding
        val widths = FloatArray(end - start)
        paint.getTextWidths(text, start, end, widths)
        // For character widths 10.4 and 10.4 with extraWidth 8, the sum 20.8 truncates to 20,
        // giving 28.
        return extraWidth + widths.reduce { total, width -> total + width }.toInt()
    }
}
