package app.theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Screens reached from a commercial zone use the commercial accent, others the regular accent.
 */
object ThemeColors {

    fun getThemeColor(context: Context, isCommercial: Boolean): Int {
        return ContextCompat.getColor(context, if (isCommercial) R.color.commercialAccent else R.color.accent)
    }

    fun getTintColor(context: Context, isCommercial: Boolean): Int = getThemeColor(context, isCommercial)
}
