/*
 * Pairs a result, possibly null, with a handler that receives a Throwable.
 */
package app.completion

data class CompletedWithCancellation(
    val result: Any?,
    val onCancellation: (Throwable) -> Unit
)
