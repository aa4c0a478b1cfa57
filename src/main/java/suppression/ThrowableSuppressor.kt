/*
 * Platform implementation that records exception as suppressed on cause through addSuppressed.
 */
package suppression

import platform.PlatformImplementation

public open class ThrowableSuppressor : PlatformImplementation() {
    override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
