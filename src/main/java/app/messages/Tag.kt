/*
 * Immutable value holder wrapping one tag string, with content-based equality and hashing.
 */
package app.messages

data class Tag(val tag: String)
