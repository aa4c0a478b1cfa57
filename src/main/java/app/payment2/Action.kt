package app.payment2

/**
 * Base of the reducers' actions; each carries one value.
 */
abstract class Action<T>(val value: T?) {
    val payload: T?
        get() = value
}
