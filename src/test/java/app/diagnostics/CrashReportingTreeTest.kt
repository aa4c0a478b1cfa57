/*
 * Sends four log calls through CrashReportingTree into a CrashReporter that records what it
 * receives, then checks how each priority is routed. Debug output is dropped and a warning goes to
 * log. Errors go to recordException whether or not a throwable is passed.
 */
package app.diagnostics

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashReportingTreeTest {
    /**
     * Stores each message and exception it receives, in order; the user-id calls do nothing
     * because they are not under test.
     */
    private class Recorder : CrashReporter {
        val logged = mutableListOf<String?>()
        val recorded = mutableListOf<Pair<Throwable, List<Pair<String, String>>>>()
        override fun log(message: String?) { logged += message }
        override fun setUserId(id: String) {}
        override fun resetUserId() {}
        override fun recordException(throwable: Throwable, vararg keys: Pair<String, String>) {
            recorded += throwable to keys.toList()
        }
    }

    @Test
    fun warningsAreLoggedErrorsRecordedAndDebugDropped() {
        val reporter = Recorder()
        val tree = CrashReportingTree(reporter)
        val failure = IllegalStateException("boom")
        tree.log(Log.DEBUG, "debug")
        tree.log(Log.WARN, "careful")
        tree.log(Log.ERROR, failure, "failed")
        tree.log(Log.ERROR, "no throwable")

        assertEquals(listOf<String?>("careful"), reporter.logged)
        assertEquals(failure, reporter.recorded[0].first)
        // A thrown error is recorded with exactly one key, error_message, whose value begins with
        // the log text.
        assertEquals("error_message", reporter.recorded[0].second.single().first)
        assertTrue(reporter.recorded[0].second.single().second.startsWith("failed"))
        // An error logged without a throwable is still recorded as an exception, and that
        // exception's message is the log text.
        assertEquals("no throwable", reporter.recorded[1].first.message)
    }
}
