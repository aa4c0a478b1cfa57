/*
 * Represents one search row: toString gives "name, code" or "name (subcode), parent", the display
 * code prefers the parent code, and the full code joins parent and second with a hyphen.
 */
package jurisdiction

data class JurisdictionResult(private val first: String,
                              private val second: String,
                              private val parentCode: String?) {

    private val displayCode: String = parentCode ?: second

    fun getDisplayCode(): String = displayCode

    fun getFullCode(): String? = parentCode?.let { "$parentCode-$second" }

    override fun toString(): String {
        if (parentCode == null) {
            return "$first, $second"
        }
        return "$first ($second), $parentCode"
    }
}
