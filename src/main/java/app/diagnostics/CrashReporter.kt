package app.diagnostics

/**
 * Interface designed to abstract specific implementations for logging and reporting functionality
 * for a crash reporting 3rd party tool.
 */
interface CrashReporter {

  fun log(message: String?)

  fun setUserId(id: String)

  /**
   * Undoes setUserId so later reports carry no user identity.
   */
  fun resetUserId()

  fun recordException(throwable: Throwable, vararg keys: Pair<String, String>)
}
