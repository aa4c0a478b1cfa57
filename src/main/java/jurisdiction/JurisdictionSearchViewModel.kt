/*
 * Turns loaded countries into searchable rows: countries are filtered and ordered as they load,
 * the fragment copies them into jurisdictions, and each query flattens them into country or
 * subdivision results matched by label and posted to results.
 */
package jurisdiction

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import app.preferences.SettingsRepository

class JurisdictionSearchViewModel(jurisdictionRepo: JurisdictionRepository,
                                  val appSettingsRepository: SettingsRepository) : ViewModel() {

    // jurisdictions that are returned on a call to fetch all jurisdictions
    var jurisdictions: List<Jurisdiction>? = null

    // query to search for in search results
    private var query: String = ""

    // jurisdiction search results
    val results = MutableLiveData<List<JurisdictionResult>>()

    var allowedCodes = emptyList<String>()

    var preferredCode = "US"

    fun clearResults() {
        results.postValue(emptyList<JurisdictionResult>())
    }

    private fun applyFilters(input: List<Jurisdiction>): List<Jurisdiction> {
        if (input.isEmpty()) {
            return input
        }

        // Copies the input so filtering and sorting never change the repository's list.
        val result = input.toMutableList()

        // apply whitelist filter
        if (allowedCodes.isNotEmpty() &&
                allowedCodes.any{ it.length > 0 }) {
            result.retainAll { jurisdiction ->
                allowedCodes.contains(jurisdiction.code)
            }
        }

        // order by preferredCode
        if (preferredCode.isNotEmpty()) {
            // Preferred code first, then "US", others equal; sortWith is stable so the rest keep
            // their order, e.g. preferred "CA" turns [US, MX, CA] into [CA, US, MX].
            result.sortWith(Comparator { o1, o2 ->
                if (o1.code == preferredCode) {
                    -1
                } else if (o2.code == preferredCode) {
                    1
                } else if (o1.code == "US") {
                    -1
                } else if (o2.code == "US") {
                    1
                } else {
                    0
                }
            })
        }

        return result
    }

    /**
     * A resource without data maps to null rather than a Resource, so loading or error states only
     * reach observers when they carry data.
     */
    val countries: LiveData<Resource<List<Jurisdiction>>?> =
        jurisdictionRepo.loadCountries().map { resource ->
            resource?.data?.let { unfiltered ->
                val filtered = applyFilters(unfiltered)
                Resource(resource.status, filtered, resource.message, resource.error)
            }
        }

    fun searchJurisdictions(text: String, jurisdictions: List<Jurisdiction>?) {
        // Matching is case-insensitive on each row's toString, so empty text keeps every row and
        // "ny" matches "New York (NY), US".
        jurisdictions?.also {
            // A country with a non-null subdivision list contributes only its subdivisions, so it
            // cannot match on its own name.
            val results = jurisdictions.map { jurisdiction ->
                val code = jurisdiction.code

                // map each country to its search results
                when (jurisdiction.subdivisions) {
                    // country without subdivisions
                    null -> listOf(JurisdictionResult(
                        first = jurisdiction.name,
                        second = jurisdiction.code,
                        parentCode = null))
                    // country with subdivisions
                    else -> jurisdiction.subdivisions!!.map { subdivision ->
                        val substrings = subdivision.code.split("-")
                        // "US-NY" gives second "NY"; a code without a hyphen gives an empty
                        // second.
                        val subdivisionCode = if (substrings.size > 1) {
                            substrings[1]
                        } else {
                            ""
                        }

                        JurisdictionResult(first = subdivision.name,
                            second = subdivisionCode,
                            parentCode = code)
                    }
                }
            }.flatten().filter { jurisdiction ->
                jurisdiction.toString().contains(text, ignoreCase = true)
            }

            this.results.postValue(results)
        }
        if (jurisdictions == null) {
            clearResults()
        }
    }

    fun updateQuery(value: String) {
        this.query = value
        // Searches whatever jurisdictions are stored now; before a successful load this is null
        // and clears the results.
        searchJurisdictions(value, jurisdictions)
    }
}
