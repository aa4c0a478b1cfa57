/*
 * Checks that SmsCodeBroadcastReceiver forwards a retrieved SMS as a local broadcast only when the
 * retriever status is SUCCESS. A local receiver records the message extra of every
 * INTENT_ACTION_SMS_AUTOFILL broadcast. The test then delivers the same text twice, first with
 * TIMEOUT and then with SUCCESS.
 */
package io.parking.core.ui.scenes.login.multifactor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.AppDriver
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsCodeBroadcastReceiverTest {

    @Test
    fun retrievedSmsIsForwardedOnlyOnSuccess() {
        val app = RuntimeEnvironment.getApplication()
        val received = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent) { received += intent.getStringExtra("INTENT_EXTRA_SMS_MESSAGE") }
        }, IntentFilter("INTENT_ACTION_SMS_AUTOFILL"))
        fun sms(status: Int) = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456")
        // A TIMEOUT status must add nothing to the list.
        SmsCodeBroadcastReceiver().onReceive(app, sms(CommonStatusCodes.TIMEOUT))
        SmsCodeBroadcastReceiver().onReceive(app, sms(CommonStatusCodes.SUCCESS))
        // The result of waitFor is ignored; the assertion below does the check.
        AppDriver.waitFor(500) { received.isNotEmpty() }
        // A list with exactly one entry shows that the TIMEOUT delivery was dropped and the
        // SUCCESS one forwarded.
        assertEquals(listOf("Your code is 123456"), received)
    }
}
