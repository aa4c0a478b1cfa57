package app.locale

import android.content.Context
import android.os.Build
import java.util.Locale

object LocaleUtils {

    /**
     * The locale the app's resources are using.
     */
    fun getLocale(context: Context): Locale {
        val configuration = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            configuration.locale
        }
    }

    fun currentLocale(context: Context): Locale = getLocale(context)

    /**
     * The language code of the default locale, e.g. "en".
     */
    fun currentLocaleIdentifier(): String = Locale.getDefault().language
}
