/*
 * Declares the closed family of review states that ReviewStateViewModel emits.
 */
package app.review

sealed class ReviewState
