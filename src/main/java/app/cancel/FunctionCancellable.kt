package app.cancel

/**
 * A [Cancellable] that wraps cancellation function.
 */
class FunctionCancellable(private val cancellation: () -> Unit) :
    Cancellable {

    /**
     * Calls the wrapped function each time, so repeated calls repeat its effect.
     */
    override fun cancel() {
        cancellation()
    }
}
