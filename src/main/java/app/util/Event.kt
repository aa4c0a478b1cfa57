package app.util

/**
 * Wraps a value that is to be handled once.
 */
open class Event<out T>(private val content: T? = null) {

    var hasBeenHandled = false
        private set

    /**
     * The content the first time, null afterwards.
     */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }

    @JvmName("takeContentIfNotHandled")
    fun getContentIfNotHandled(): T? = contentIfNotHandled

    fun peekContent(): T? = content
}
