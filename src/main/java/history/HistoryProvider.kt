package history

import search.CompletionCallback

/**
 * Suggestions the user selected, newest first; selecting one again moves it to the front.
 */
class HistoryProvider {
    private val records = mutableListOf<RecentSuggestion>()

    fun add(record: RecentSuggestion) {
        records.removeAll { it.id == record.id }
        records.add(0, record)
    }

    fun getAll(callback: CompletionCallback<List<RecentSuggestion>>) {
        callback.onComplete(records.toList())
    }
}
