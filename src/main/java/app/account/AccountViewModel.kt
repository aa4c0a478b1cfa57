/*
 * Keeps the account screen's resources flag, null until settings first load, and passes through
 * the repository's settings LiveData.
 */
package app.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import javax.inject.Inject

class AccountViewModel @Inject constructor(
    private val settingsRepo: SettingsRepository,
) : ViewModel() {

    var pending: Boolean?= null
    fun observeSettings(): LiveData<Resource<AppSettings>> = settingsRepo.getSettings(true)
}
