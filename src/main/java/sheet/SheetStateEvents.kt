package sheet

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Bottom sheet state changes other screens react to.
 */
object SheetStateEvents {

    private val leftHalfExpandedSubject = PublishSubject.create<Unit>()

    /**
     * Emits each time a sheet leaves the half-expanded state.
     */
    val leftHalfExpanded: Observable<Unit>
        get() = leftHalfExpandedSubject

    fun onLeftHalfExpanded() = leftHalfExpandedSubject.onNext(Unit)
}
