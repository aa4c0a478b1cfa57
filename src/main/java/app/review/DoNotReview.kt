/*
 * Defines a ReviewState variant with no real payload, so all its instances compare equal.
 */
package app.review

data class DoNotReview(val unit: Unit = Unit): ReviewState()
