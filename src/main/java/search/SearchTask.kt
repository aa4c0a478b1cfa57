/*
 * Handle to a posted search: whether it has run or been cancelled, and a way to cancel it.
 */
package search

interface SearchTask {
    val isDone: Boolean
    fun cancel()
}
