/*
 * Receives either the result of an operation or the exception that ended it.
 */
package payment

interface ResultCallback<T> {
    fun onComplete(result: T)

    fun onError(e: Exception)
}
