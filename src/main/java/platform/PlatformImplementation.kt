package platform

/**
 * Platform-specific operations; this base implements them for platforms without the feature.
 */
open class PlatformImplementation {

    /**
     * Records exception as suppressed by cause. Here nothing is recorded.
     */
    open fun suppress(cause: Throwable, exception: Throwable) {}
}
