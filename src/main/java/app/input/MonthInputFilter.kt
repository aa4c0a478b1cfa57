/*
 * Joins the existing text with the incoming text. When exactly one character is already present,
 * it returns empty to block the edit and null to accept it.
 */
package app.input

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils

/**
 * Rejects a second digit that would make the month value greater than 12.
 */
class MonthInputFilter : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        // With dest "1" and source "3", appended is "13", which is over 12 and is blocked. "12"
        // passes, and non-digit input is accepted.
        val appended = "" + dest + source

        return if (dest.toString().length == 1 && source != null && source.isNotEmpty() && TextUtils.isDigitsOnly(
                appended
            ) && appended.toInt() > 12
        ) {
            ""
        } else {
            null
        }
    }
}
