/*
 * Runs address searches and suggestion selections as tasks posted to the main looper. search first
 * cancels the previous search if it is still waiting, then posts a new task after the request's
 * debounce delay; that task queries the engine and wraps each hit as a NearbySuggestion. select
 * posts its task at once; the task adds the suggestion to the history and reports it as a
 * PlaceResult. Both methods return the task, and its cancel removes the task from the looper.
 */
package search

import android.os.Handler
import android.os.Looper
import com.mapbox.search.internal.bindgen.SearchEngineInterface
import app.suggestions.AddressFormatter
import app.suggestions.NearbySuggestion
import history.HistoryProvider
import results.PlaceResult
import results.SearchSuggestion

/**
 * Address search over the core engine. Callbacks run on the main thread; a task cancelled before
 * it runs reports nothing.
 */
class PlacesSearcher(
    private val engine: SearchEngineInterface,
    private val historyProvider: HistoryProvider
) {
    /**
     * Bound to the main looper, so task work runs on the main thread, including the engine call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last search task posted; select tasks are never stored here, so a new search does
     * not cancel them.
     */
    private var pending: Task? = null

    /**
     * Is both the Runnable given to the handler and the SearchTask handle returned to the caller.
     */
    private inner class Task(private val work: () -> Unit) : SearchTask, Runnable {
        override var isDone = false
            private set

        override fun run() {
            // isDone is set before the work runs, so it is already true while the work executes,
            // and stays true if the work throws.
            isDone = true
            work()
        }

        override fun cancel() {
            // Removing the callback only stops a task still waiting in the queue; a task that has
            // already run is unaffected.
            handler.removeCallbacks(this)
            isDone = true
        }
    }

    /** A new search replaces one still waiting out its debounce. */
    fun search(query: String, options: SearchRequest, callback: SuggestionSearchCallback): SearchTask {
        // Only a search still inside its debounce window is dropped; a finished one has already
        // reported.
        pending?.cancel()
        val responseInfo = ResponseInfo(RequestOptions(query, options))
        val task = Task {
            try {
                // The limit goes to the engine, and each hit it returns becomes one suggestion, in
                // the engine's order.
                val suggestions = engine.search(query, options.limit).map {
                    NearbySuggestion(it.id, it.name, AddressFormatter(it.address), it.coordinate)
                }
                callback.onSuggestions(suggestions, responseInfo)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
        pending = task
        // Example: with requestDebounce 300, the task runs 300 ms later, unless another search
        // call cancels it before then.
        handler.postDelayed(task, options.requestDebounce.toLong())
        return task
    }

    /** Resolves the suggestion to its place and records it in the history. */
    fun select(suggestion: SearchSuggestion, callback: SuggestionSearchCallback): SearchTask {
        // Echoes the suggestion's name as the query, with limit 1 and no debounce.
        val responseInfo = ResponseInfo(RequestOptions(suggestion.name, SearchRequest(1, 0)))
        val task = Task {
            // The history is updated before the result is reported, and nothing in this task
            // catches exceptions, unlike search.
            historyProvider.add(suggestion)
            // The address is null when the suggestion has no formatter.
            val result = PlaceResult(suggestion.id, suggestion.name, suggestion.addressFormatter?.format(), suggestion.coordinate)
            callback.onResult(suggestion, result, responseInfo)
        }
        handler.post(task)
        return task
    }
}
