package app.picker

import android.content.Context
import app.amountpicker.AmountPickerDialog

/** The wallet reload amount picker; configure sets its items and the checked one. */
fun reloadAmountPickerSheet(context: Context, onSelected: (Int) -> Unit, configure: AmountPickerDialog.() -> Unit) =
    AmountPickerDialog.create(context, onSelected) { it.configure() }
