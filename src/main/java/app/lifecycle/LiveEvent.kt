package app.lifecycle

/**
 * A value that is delivered once.
 */
class LiveEvent<T> : SingleLiveEvent<T>()
