/*
 * Connects the pickers to the repositories: the country codes come from app settings, the
 * jurisdictions come from a load of countries, and selectedCountry carries the chosen code back.
 */
package app.login.country

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

import app.preferences.AppSettings
import app.preferences.SettingsRepository

import io.parking.core.data.Resource
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository

class CountrySelectViewModel(private val jurisdictionRepo: JurisdictionRepository,
                             private val settingsRepo: SettingsRepository) : ViewModel() {
    val selectedCountry = MutableLiveData<String>()

    /**
     * Each read calls getSettings(true) again and maps the result; when the data is null or not an
     * AppSettings, the result is an empty list.
     */
    val countries: LiveData<List<String>> get() = settingsRepo.getSettings(true).map {  toCountryList(it) }

    fun selectCountry(countryISO: String) {
        // postValue delivers the value later on the main thread; if several codes are posted
        // before delivery, only the last one is delivered.
        selectedCountry.postValue(countryISO)
    }

    /**
     * Each read calls loadCountries again.
     */
    val jurisdictions: LiveData<Resource<List<Jurisdiction>>> get() = jurisdictionRepo.loadCountries()

    private fun toCountryList(resource: Resource<*>?): List<String> {
        return (resource?.data as? AppSettings)?.countries ?: mutableListOf<String>()
    }
}
