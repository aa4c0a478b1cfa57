/*
 * Resolves the three SMS status labels (on, off and half on) from string resources through the
 * held Context.
 */
package app.parking.session

import android.content.Context
import com.passportparking.mobile.parkwhiteplains.R

class SmsContextHelper(private val context: Context) {

    fun getSmsOnText(): String = context.getString(R.string.sms_on)
    fun getSmsOffText(): String = context.getString(R.string.sms_off)
    fun getSmsHalfOnText(): String = context.getString(R.string.sms_half_on)
}
