/*
 * Sends Timber logs to a CrashReporter. Warnings become log lines, errors become recorded
 * exceptions, and other priorities are ignored.
 */
package app.diagnostics

import android.util.Log
import timber.log.Timber

/**
 * A [Timber.Tree] specific to crash reporting.
 */
class CrashReportingTree(private val crashReporter: CrashReporter) : Timber.Tree() {

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    when (priority) {
      Log.VERBOSE, Log.DEBUG -> return
      Log.WARN -> {
        crashReporter.log(message)
      }
      // With no throwable, an Exception built from the message is recorded, so Timber.e("x") is
      // still reported, with error_message set to x.
      Log.ERROR ->
        crashReporter.recordException(t ?: Exception(message), "error_message" to message)
      else -> {

      }
    }
  }
}
