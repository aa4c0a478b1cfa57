/*
 * Gives the search code its own name for the nearby suggestion type.
 */
package results

typealias SearchSuggestion = app.suggestions.NearbySuggestion
