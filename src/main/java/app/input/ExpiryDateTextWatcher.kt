/*
 * Formats a month/year expiry field while the user types. onTextChanged records whether the last
 * edit removed text, and afterTextChanged then pads the month and appends a slash.
 */
package app.input

import android.text.Editable
import android.text.TextWatcher

class ExpiryDateTextWatcher : TextWatcher {
    private var suppressChange = false
    private var isDeleting = false

    override fun afterTextChanged(editable: Editable?) {
        if (suppressChange) {
            suppressChange = false
            return
        }
        // Backspacing "05/" to "05" also removes the second digit, leaving "0". The flag makes the
        // callback caused by this edit return early.
        if (isDeleting && editable != null && editable.length == 2) {
            suppressChange = true
            editable.delete(1, 2)
        } else {
            val text = editable.toString()
            // A first digit from 2 to 9 cannot start a two-digit month, so typing "5" becomes
            // "05/".
            if(text.length == 1 && !arrayOf("0", "1").contains(text)) {
                suppressChange = true
                val replacement = "0$text/"
                editable?.replace(0, editable.length, replacement, 0, replacement.length)
            } else if (text.length == 2) {
                val replacement = "$text/"
                editable?.replace(0, editable.length, replacement, 0, replacement.length)
            }
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        isDeleting = count == 0
    }
}
