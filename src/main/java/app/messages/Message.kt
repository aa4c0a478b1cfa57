/*
 * Immutable value holder wrapping one message string, compared by its content.
 */
package app.messages

data class Message(val message: String)
