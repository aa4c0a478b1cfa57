/*
 * Marks the event that makes the preferences screen show its progress bar.
 */
package app.sms

data class ShowProgress(val unit: Unit = Unit) : SmsEvent()
