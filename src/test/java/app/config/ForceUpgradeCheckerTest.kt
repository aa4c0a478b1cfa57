/*
 * Checks that ForceUpgradeChecker requires an upgrade when the second number is below the first or
 * appears in the list, and not when the two are equal and the list holds another number.
 */
package app.config

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForceUpgradeCheckerTest {
    private val checker = ForceUpgradeChecker()

    @Test
    fun olderBuildOrListedBuildMustUpgrade() {
        assertTrue(checker.isForceUpgradeRequired(50, 49, emptyList()))
        assertTrue(checker.isForceUpgradeRequired(50, 52, listOf(52)))
        assertFalse(checker.isForceUpgradeRequired(50, 50, listOf(51)))
    }
}
