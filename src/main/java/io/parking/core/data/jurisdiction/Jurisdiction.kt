package io.parking.core.data.jurisdiction

/**
 * A country or one of its subdivisions. Countries carry their subdivisions, whose codes are the
 * part after the country, e.g. "NY" under "US".
 */
data class Jurisdiction(
    val code: String,
    val name: String,
    val subdivisions: List<Jurisdiction>? = null
)
