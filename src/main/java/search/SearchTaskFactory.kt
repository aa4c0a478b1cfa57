package search

import com.mapbox.search.internal.bindgen.LocalSearchEngine
import com.mapbox.search.internal.bindgen.SearchEngineInterface
import history.HistoryProvider

/**
 * Entry point of the address search. The searchers share one engine and one history.
 */
object SearchTaskFactory {
    var coreEngine: SearchEngineInterface = LocalSearchEngine()
    private val serviceProvider = ServiceProvider(HistoryProvider())

    fun createPlacesSearcher(): PlacesSearcher = PlacesSearcher(coreEngine, serviceProvider.historyProvider())

    fun serviceProvider(): ServiceProvider = serviceProvider

    class ServiceProvider(private val historyProvider: HistoryProvider) {
        fun historyProvider(): HistoryProvider = historyProvider
    }
}
