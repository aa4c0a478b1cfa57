/*
 * Turns a user's SMS receipt and reminder preferences into one status label by asking
 * SmsContextHelper for on, off or half-on text.
 */
package app.parking.session

import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.isDisabled
import io.parking.core.data.user.isEnabled
import io.parking.core.data.user.isNeverSet

class SmsMessageFormatter(
    private val smsContextHelper: SmsContextHelper
) {
    /**
     * Order matters: both prefs off or never set gives off, exactly one enabled gives half on, and
     * both enabled gives on.
     */
    fun getSmsStatusText(settings: UserSettings): String = when {
        isAllSmsDisabled(settings) -> smsContextHelper.getSmsOffText()
        isMixedSmsState(settings) -> smsContextHelper.getSmsHalfOnText()
        isAllSmsEnabled(settings) -> smsContextHelper.getSmsOnText()
        else -> ""
    }

    private fun isAllSmsEnabled(settings: UserSettings): Boolean =
        isEnabled(settings.smsReceiptPrefs) && isEnabled(settings.smsReminderPrefs)

    private fun isAllSmsDisabled(settings: UserSettings): Boolean =
        (isDisabled(settings.smsReceiptPrefs) || isNeverSet(settings.smsReceiptPrefs)) &&
                (isDisabled(settings.smsReminderPrefs) || isNeverSet(settings.smsReminderPrefs))

    private fun isMixedSmsState(settings: UserSettings): Boolean =
        isEnabled(settings.smsReceiptPrefs) xor isEnabled(settings.smsReminderPrefs)
}
