/*
 * Base for RecyclerView adapters that publish row events on one ActionListener. Every property and
 * function here returns that same eventSubject, typed either as the listener or as an Observable.
 */
package app.payment2

import androidx.recyclerview.widget.RecyclerView
import app.subjects.ActionListener
import io.reactivex.Observable

/**
 * Adapter whose rows report their events on one stream.
 */
abstract class BaseListAdapter2<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val eventSubject: ActionListener<T> = ActionListener.create()

    val clickSubject: ActionListener<T>
        get() = eventSubject

    val eventStream: Observable<T>
        get() = eventSubject

    val clickObservable: Observable<T>
        get() = eventSubject

    fun eventSubject(): ActionListener<T> = eventSubject

    fun events(): Observable<T> = eventSubject
}
