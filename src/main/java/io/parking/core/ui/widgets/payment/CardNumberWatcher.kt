/*
 * Keeps a card-number field's detected card type and digit grouping in step with its text. After
 * every edit it re-detects the type and updates the field only when the type has changed. If that
 * type has a format pattern, it then removes the old padding spans and lays new ones that visually
 * separate digit groups without inserting characters.
 */
package io.parking.core.ui.widgets.payment

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import app.input.PaddedTextSpan
import app.payment.checkout.detectType

class CardNumberWatcher(val editText: CreditCardEditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable) {
        val newType = detectType(editText.text.toString())
        if (newType != editText.getCardType())
            editText.setCardType(newType)
        editText.getCardType().formatPattern?.let { pattern ->
            applyCardSpacing(editable, editText.cardPaddingSize, pattern)
        }
    }

    // Marks each position where the pattern expects a separator with a padding span.
    fun applyCardSpacing(ccNumber: Editable, cardPaddingSize: Int, pattern: String) {
        ccNumber.length.let { len ->
            ccNumber.getSpans(0, len, PaddedTextSpan::class.java)
                .forEach { span ->
                    ccNumber.removeSpan(span)
                }
            // displace counts the separators already passed, so the digit index plus displace
            // points into the pattern. With pattern "#### #", digit index 4 meets the space at
            // pattern index 4, so the character at index 3 gets a span and later digits read the
            // pattern one place further on.
            var displace = 0
            ccNumber.indices.forEach { char ->
                if (char + displace < pattern.length && pattern[char + displace] != '#') {
                    ccNumber.setSpan(
                        PaddedTextSpan(cardPaddingSize),
                        char - 1,
                        char,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    displace++
                }
            }
        }
    }
}
