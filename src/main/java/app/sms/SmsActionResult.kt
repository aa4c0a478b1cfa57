/*
 * Sealed root type with no members, for SMS action result kinds.
 */
package app.sms

sealed class SmsActionResult
