/*
 * Receives search outcomes: a suggestion list, one place or several places resolved from a
 * suggestion, or an error.
 */
package search

import results.PlaceResult
import results.SearchSuggestion

interface SuggestionSearchCallback {
    fun onSuggestions(suggestions: List<SearchSuggestion>, responseInfo: ResponseInfo)
    fun onResult(suggestion: SearchSuggestion, result: PlaceResult, responseInfo: ResponseInfo)
    fun onResults(suggestion: SearchSuggestion, result: List<PlaceResult>, responseInfo: ResponseInfo)
    fun onError(ex: Exception)
}
