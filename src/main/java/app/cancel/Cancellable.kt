package app.cancel

import java.util.concurrent.Future

/**
 * An interface that defines that job can be canceled.
 */
interface Cancellable {

    fun cancel()

    companion object {

        // Passes true, so a task that is already running is interrupted.
        fun create(future: Future<*>): Cancellable =
            FunctionCancellable { future.cancel(true) }
    }
}
