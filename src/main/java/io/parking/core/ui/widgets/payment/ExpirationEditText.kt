/*
 * Numeric field for card expiry dates. Input is limited to digits and '/', at most five
 * characters, with MonthInputFilter and ExpiryDateTextWatcher applied on each edit.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.View
import app.input.ExpiryDateTextWatcher
import app.input.MonthInputFilter
import com.google.android.material.textfield.TextInputEditText

class ExpirationEditText : TextInputEditText {
    var viewCache = mutableMapOf<Int, View?>()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(ExpiryDateTextWatcher())
        // Filters run in array order, so MonthInputFilter sees the input before the length cap
        // trims it.
        filters = arrayOf(MonthInputFilter(), InputFilter.LengthFilter(5))
        keyListener = DigitsKeyListener.getInstance("0123456789/")
    }
}
