/*
 * Sealed root for every state and event the SMS preferences screen dispatches.
 */
package app.sms

sealed class SmsEvent
