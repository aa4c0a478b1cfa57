/*
 * Decides which builds must be upgraded before use.
 */
package app.config

class ForceUpgradeChecker {
    fun isForceUpgradeRequired(
        forceUpgradeBeforeVersion: Long,
        currentVersionCode: Long,
        forceUpgradeVersions: List<Long>
    ): Boolean {
        // Minimum 40, list [45]: builds 39 and 45 must upgrade, while 40 and 41 need not.
        return currentVersionCode < forceUpgradeBeforeVersion ||
                forceUpgradeVersions.contains(currentVersionCode)
    }
}
