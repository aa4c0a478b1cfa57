package app.theme

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Screens reached from a commercial zone use the commercial accent, others the regular accent.
 */
object ThemeColors {

    fun getThemeColor(context: Context, isCommercial: Boolean): Int {
        val name = if (isCommercial) "commercialAccent" else "accent"
        return ContextCompat.getColor(context, context.resources.getIdentifier(name, "color", context.packageName))
    }

    fun getTintColor(context: Context, isCommercial: Boolean): Int = getThemeColor(context, isCommercial)
}
