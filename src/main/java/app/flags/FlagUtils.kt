/*
 * Turns a two-letter country code into a flag Drawable by building the flag emoji from Unicode
 * regional indicator symbols and painting that text, centred, on a square 24dp canvas. getFlag and
 * loadFlag delegate to getFlagDrawable, so every route shares its checks. getLanguage and
 * getCountry read the locale the app's resources use, through LocaleUtils.
 */
package app.flags

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import app.locale.LocaleUtils
import java.util.Locale

/**
 * Country flags, drawn from the flag emoji of the ISO country code.
 */
object FlagUtils {

    private const val FLAG_SIZE_DP = 24f
    private const val REGIONAL_INDICATOR_A = 0x1F1E6

    fun getFlag(context: Context, iso: String?): Drawable? = getFlagDrawable(context, iso)

    fun loadFlag(context: Context, iso: String?): Drawable? = getFlagDrawable(context, iso)

    /**
     * Null unless the code is two letters.
     */
    fun getFlagDrawable(context: Context, iso: String?): Drawable? {
        // A null code gives null, and surrounding spaces and lower case are accepted, so " us"
        // becomes "US".
        val code = iso?.trim()?.uppercase(Locale.US) ?: return null
        if (code.length != 2 || !code.all { it in 'A'..'Z' }) return null
        // Each letter is offset from regional indicator A by its place in the alphabet: 'U' is 20,
        // giving 0x1F1E6 + 20 = 0x1F1FA. These code points lie above the BMP, so toChars yields a
        // surrogate pair.
        val emoji = code.map { String(Character.toChars(REGIONAL_INDICATOR_A + (it - 'A'))) }.joinToString("")
        // Converts 24dp to pixels for this screen, e.g. 48px at density 2.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FLAG_SIZE_DP, context.resources.displayMetrics)
        return EmojiDrawable(emoji, size)
    }

    fun getLanguage(context: Context): String = LocaleUtils.getLocale(context).language

    fun getCountry(context: Context): String = LocaleUtils.getLocale(context).country

    private class EmojiDrawable(private val text: String, private val size: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.8f
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val x = bounds.exactCenterX()
            // Ascent is negative, so this moves the baseline down by half the glyph height: with
            // ascent -30 and descent 8, y = centre + 11.
            val y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(text, x, y, paint)
        }

        override fun getIntrinsicWidth(): Int = size.toInt()

        override fun getIntrinsicHeight(): Int = size.toInt()

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
