/*
 * Request body that carries the ids of the documents being accepted in one bulk call.
 */
package io.parking.core.data.termsconditions

data class AcceptedDocs(
    val documentIds: List<String>
)
