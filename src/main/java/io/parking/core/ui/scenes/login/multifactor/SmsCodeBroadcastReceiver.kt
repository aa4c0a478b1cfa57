/*
 * Listens for the Play services SMS Retriever broadcast and, on a success status, re-sends the
 * message text within the app through LocalBroadcastManager. The text goes out under the action
 * INTENT_ACTION_SMS_AUTOFILL with the extra INTENT_EXTRA_SMS_MESSAGE, so only receivers registered
 * locally for that action get it.
 */
package io.parking.core.ui.scenes.login.multifactor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsCodeBroadcastReceiver : BroadcastReceiver() {
    // Forwards a retrieved SMS as a local autofill broadcast.
    override fun onReceive(context: Context?, intent: Intent) {
        // LocalBroadcastManager needs a context, so a null one ends handling here.
        if (context == null) return
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras: Bundle = intent.extras ?: return
            val status = extras[SmsRetriever.EXTRA_STATUS] as Status
            // Any non-success status, such as a retriever timeout, is dropped without a broadcast.
            if (status.statusCode == CommonStatusCodes.SUCCESS) {
                val smsContent = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                val smsBroadcastIntent = Intent()
                smsBroadcastIntent.action = "INTENT_ACTION_SMS_AUTOFILL"
                smsBroadcastIntent.putExtra("INTENT_EXTRA_SMS_MESSAGE", smsContent)
                LocalBroadcastManager.getInstance(context).sendBroadcast(smsBroadcastIntent)
            }
        }
    }

    companion object
}
