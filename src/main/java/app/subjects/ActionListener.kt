/*
 * Rx Observable whose values are pushed in through any of four equal send methods and passed on by
 * an inner PublishSubject.
 */
package app.subjects

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

/**
 * Event bus: every value sent is passed to the current subscribers.
 */
class ActionListener<T : Any> private constructor() : Observable<T>() {

    private val subject = PublishSubject.create<T>()

    fun onNext(value: T) = subject.onNext(value)

    fun emit(value: T) = onNext(value)

    fun send(value: T) = onNext(value)

    fun onAction(value: T) = onNext(value)

    /**
     * Each observer is handed to the inner subject, so it receives only values sent after it
     * subscribed.
     */
    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }

    companion object {
        fun <T : Any> create(): ActionListener<T> = ActionListener()
    }
}
