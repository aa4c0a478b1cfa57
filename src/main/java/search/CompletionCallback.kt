/*
 * Receives either the result of an operation or the exception that ended it.
 */
package search

interface CompletionCallback<T> {
    fun onComplete(result: T)
    fun onError(e: Exception)
}
