/*
 * Exposes the terms documents and app settings streams from their repositories to the support
 * screen, and keeps the contact-us flag across view recreation.
 */
package support

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppSettings
import app.preferences.SettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository

class SupportViewModel(appSettingsRepository: SettingsRepository, termsRepo: TermsAndConditionsRepository) : ViewModel() {

    val termsDocuments: LiveData<Resource<List<TermsAndConditions>>> = termsRepo.documents

    val appSettings: LiveData<Resource<AppSettings>> = appSettingsRepository.getSettings(true)

    /**
     * null means settings have not yet loaded successfully.
     */
    var contactUsEnabled: Boolean? = null
}
