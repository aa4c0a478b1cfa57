package app.locale

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import io.parking.core.data.usersettings.UserSettingsRepository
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
     * The context with the language the user picked applied; with none picked, the context as it is.
     */
    fun applySelectedLanguage(context: Context): Context {
        val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val language = UserSettingsRepository(preferences).getSelectedLanguage()
        if (language.isEmpty()) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }

    /**
     * The language code of the default locale, e.g. "en".
     */
    fun currentLocaleIdentifier(): String = Locale.getDefault().language
}
