/*
 * Exposes app settings to ResourcesFragment: getSettings(true) runs once when the ViewModel is
 * built, and getResources returns that same LiveData each time.
 */
package resources

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource

class ResourcesViewModel constructor(settingsRepo: SettingsRepository) : ViewModel() {

    private val resources: LiveData<Resource<AppSettings>> = settingsRepo.getSettings(true)

    fun getResources() = resources
}
