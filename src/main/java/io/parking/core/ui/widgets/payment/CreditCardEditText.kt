/*
 * Card-number input field that accepts only digits, up to 20 characters, and attaches a
 * CardNumberWatcher that calls back into getCardType and setCardType as the text changes.
 * setCardType stores the type and shows its icon as the end drawable. cardPaddingSize is the width
 * of "x" in the field's paint, and the watcher uses it as the padding for each group separator.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.View
import app.payment.checkout.CardType
import com.google.android.material.textfield.TextInputEditText

class CreditCardEditText : TextInputEditText {
    var viewCache = mutableMapOf<Int, View?>()
    private var cardType: CardType = CardType.OTHER
    val cardPaddingSize = paint.measureText("x").toInt()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(CardNumberWatcher(this))
        filters = arrayOf(InputFilter.LengthFilter(20))
        keyListener = DigitsKeyListener.getInstance("0123456789")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill hints are only available from API 26 on.
            setAutofillHints("creditCardNumber")
        }
    }

    fun getCardType(): CardType {
        return cardType
    }

    fun setCardType(value: CardType) {
        cardType = value
        setCompoundDrawablesWithIntrinsicBounds(0, 0, value.icon, 0)
    }
}
