package io.parking.core.data

/**
 * Load state of a [Resource].
 */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
