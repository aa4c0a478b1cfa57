/*
 * Defines the ReviewState variant that carries a user id, defaulting to 0.
 */
package app.review

data class YesReview(val userId: Long = 0): ReviewState()
