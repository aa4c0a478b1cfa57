package io.parking.core.data.api

import jb.h_2

interface AuthorizationEventProvider {
    fun push(event: Event)
    fun latestEvent(): Event
    fun toFlowable(): h_2<Event>

    /**
     * Events passed through push, latestEvent and toFlowable.
     */
    enum class Event {
        AUTHORIZATION_PENDING,
        AUTHORIZATION_COMPLETE,
        REFRESH_SUCCESSFUL,
        UNAUTHORIZED
    }
}
