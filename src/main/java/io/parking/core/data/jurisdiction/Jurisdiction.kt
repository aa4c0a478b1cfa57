package io.parking.core.data.jurisdiction

/**
 * A country or one of its subdivisions. Countries carry their subdivisions, whose codes start
 * with the country's, e.g. "US-NY" under "US".
 */
data class Jurisdiction(
    val code: String,
    val name: String,
    val subdivisions: List<Jurisdiction>? = null
)
