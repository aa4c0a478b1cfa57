package app.preferences

import android.content.Context
import android.content.SharedPreferences
import app.utils.packageInfoOrNull
import app.utils.versionCodeCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.GsonFactory
import timber.log.Timber

/**
 * Loads the app settings and keeps the last ones received, in memory and in the preferences, so
 * they are at hand offline and across restarts. With useCache, stored settings are served without
 * a request; otherwise the server is asked and the stored ones are shown meanwhile.
 */
class SettingsRepository(
    private val appExecutors: AppExecutors,
    private val settingsService: SettingsService,
    private val sharedPreferences: SharedPreferences,
    private val context: Context
) {
    private val gson = GsonFactory.create()

    /**
     * The last settings received; null before any were.
     */
    @Volatile
    var appSettings: AppSettings? = sharedPreferences.getString(KEY, null)?.let {
        try {
            gson.fromJson(it, AppSettings::class.java)
        } catch (e: Exception) {
            null
        }
    }
        private set

    val currentAppSettings: AppSettings
        get() = appSettings ?: AppSettings()

    fun getSettings(useCache: Boolean = false): LiveData<Resource<AppSettings>> {
        return object : NetworkBoundResource<AppSettings, AppSettings>(appExecutors) {
            override fun saveCallResult(item: AppSettings) = store(item)

            override fun shouldFetch(data: AppSettings?): Boolean = !useCache || data == null

            override fun loadFromDb(): LiveData<AppSettings?> = MutableLiveData(appSettings)

            override fun createCall(): LiveData<ApiResponse<AppSettings>> = settingsService.getSettings()
        }.asLiveData()
    }

    /**
     * The stored settings, fetched first when none are stored. Call off the main thread.
     */
    suspend fun getAppSettings(): AppSettings = appSettings ?: fetchSettings()

    /**
     * Asks the server; on failure the stored settings (or the defaults) are returned.
     */
    suspend fun fetchSettings(): AppSettings {
        return try {
            settingsService.fetchSettings().also { store(it) }
        } catch (e: Exception) {
            Timber.e(e, "Fetching settings failed")
            currentAppSettings
        }
    }

    /** Keeps the settings with the installed build's version code as their current version. */
    private fun store(received: AppSettings) {
        val settings = received.copy(currentVersion = context.packageInfoOrNull()?.versionCodeCompat() ?: 0)
        appSettings = settings
        sharedPreferences.edit().putString(KEY, gson.toJson(settings)).apply()
    }

    companion object {
        private const val KEY = "app_settings"
    }
}
