/*
 * A BehaviorSubject holds the current authorization event: push replaces it, latestEvent reads it
 * and toFlowable streams it.
 */
package io.parking.core.data.api

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * Keeps the latest event; new subscribers get it first, then every later push.
 */
class AuthorizationEventProviderImpl(
    initial: AuthorizationEventProvider.Event = AuthorizationEventProvider.Event.AUTHORIZATION_PENDING
) : AuthorizationEventProvider {

    /**
     * Seeded with initial, and this class never completes the subject, so value is not null for
     * the !! in latestEvent.
     */
    private val subject = BehaviorSubject.createDefault(initial)

    override fun push(event: AuthorizationEventProvider.Event) = subject.onNext(event)

    override fun latestEvent(): AuthorizationEventProvider.Event = subject.value!!

    /**
     * LATEST keeps only the newest event for a slow subscriber and drops older ones.
     */
    override fun toFlowable(): Flowable<AuthorizationEventProvider.Event> =
        subject.toFlowable(BackpressureStrategy.LATEST)
}
