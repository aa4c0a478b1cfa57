/*
 * Callback interface that receives a single Throwable when an operation fails.
 */
package search

interface ErrorCallback {
    fun onError(t: Throwable)
}
