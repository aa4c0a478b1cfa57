package disposables

import io.reactivex.disposables.CompositeDisposable

typealias DisposableItem = io.reactivex.disposables.Disposable

/**
 * Holds Rx subscriptions until they are disposed together.
 */
open class DisposableBag {

    private val items = CompositeDisposable()

    fun add(item: DisposableItem): Boolean = items.add(item)

    /**
     * Ends every held subscription; subscriptions added later are ended at once.
     */
    fun dispose() = items.dispose()
}

/**
 * The subscriptions of one screen.
 */
class Disposable : DisposableBag()
