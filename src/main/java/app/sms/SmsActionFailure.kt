/*
 * Sealed root type with no members, for SMS action failure kinds.
 */
package app.sms

sealed class SmsActionFailure
