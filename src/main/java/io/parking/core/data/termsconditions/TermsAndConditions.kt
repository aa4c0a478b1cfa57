/*
 * Room row for one legal document, keyed by id, holding version numbers, title and optional
 * content; the transient updated field stores the time it was written locally.
 */
package io.parking.core.data.termsconditions

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlin.jvm.Transient

@Entity(tableName = "terms_and_conditions")
data class TermsAndConditions(
    var environment: String,
    var source: String,
    var type: String,
    @PrimaryKey var id: String,
    var major: Long,
    var minor: Long,
    var content: String?,
    var title: String,
    @Transient var updated: Long = 0
) {

    companion object Type {

        /**
         * Both type constants are compile-time strings that can be compared against the type
         * column.
         */
        const val TERMS_OF_SERVICE_TYPE = "Terms of Service"
        const val PRIVACY_POLICY_TYPE = "Privacy Policy"
    }
}
