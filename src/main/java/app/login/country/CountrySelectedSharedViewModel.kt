/*
 * Carries a chosen country code from CountrySelectFragment to other holders of the same view model
 * through a SingleLiveEvent.
 */
package app.login.country

import androidx.lifecycle.ViewModel
import app.lifecycle.SingleLiveEvent

class CountrySelectedSharedViewModel : ViewModel() {

    private val selectedCountry = SingleLiveEvent<String>()

    val selectedCountryLiveData: SingleLiveEvent<String> get() = selectedCountry

    fun setSelectedCountry(countrySelected: String) {
        selectedCountry.setValue(countrySelected)
    }
}
