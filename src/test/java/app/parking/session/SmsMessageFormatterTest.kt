/*
 * Checks under Robolectric how SmsMessageFormatter turns the two SMS preferences of a UserSettings
 * into a status text. In the cases below, both ENABLED gives the helper's on text, one ENABLED
 * gives its half-on text, and none ENABLED gives its off text, with null and NEVER_SET counting as
 * not enabled.
 */
package app.parking.session

import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.SmsPreferences.DISABLED
import io.parking.core.data.user.SmsPreferences.ENABLED
import io.parking.core.data.user.SmsPreferences.NEVER_SET
import io.parking.core.data.user.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsMessageFormatterTest {

    @Test
    fun smsStatusTextFollowsBothPreferences() {
        val helper = SmsContextHelper(RuntimeEnvironment.getApplication())
        val formatter = SmsMessageFormatter(helper)
        fun text(receipt: SmsPreferences?, reminder: SmsPreferences?) = formatter.getSmsStatusText(UserSettings(receipt, reminder))
        assertEquals(helper.getSmsOnText(), text(ENABLED, ENABLED))
        assertEquals(helper.getSmsHalfOnText(), text(ENABLED, DISABLED))
        assertEquals(helper.getSmsHalfOnText(), text(null, ENABLED))
        assertEquals(helper.getSmsOffText(), text(DISABLED, NEVER_SET))
        assertEquals(helper.getSmsOffText(), text(null, null))
        // The three texts differ, so the on, half-on and off strings are distinct and the
        // equalities above cannot pass by the helper returning one string for all of them.
        assertTrue(setOf(text(ENABLED, ENABLED), text(ENABLED, NEVER_SET), text(DISABLED, DISABLED)).size == 3)
    }
}
