/*
 * Publishes authorization state events, gives the latest one on demand and streams all of them as
 * an RxJava Flowable.
 */
package io.parking.core.data.api

import io.reactivex.Flowable

interface AuthorizationEventProvider {
    fun push(event: Event)
    fun latestEvent(): Event
    fun toFlowable(): Flowable<Event>

    enum class Event {
        AUTHORIZATION_PENDING,
        AUTHORIZATION_COMPLETE,
        REFRESH_SUCCESSFUL,
        UNAUTHORIZED
    }
}
