/*
 * Recent suggestions in history use the nearby suggestion type under a second name.
 */
package history

typealias RecentSuggestion = app.suggestions.NearbySuggestion
