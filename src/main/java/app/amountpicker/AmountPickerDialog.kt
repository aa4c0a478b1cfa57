/*
 * Wraps a Material single-choice dialog of wallet reload amounts. create builds the picker and
 * runs configure on it to set the options and the preselected index. show then turns each option's
 * amount into a two-decimal label. Choosing a row passes its index to onSelected and closes the
 * dialog; cancel closes it without a call.
 */
package app.amountpicker

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.parking.core.data.wallet.ChargeOptions
import java.text.NumberFormat

/**
 * Lets the user pick one wallet reload amount; the picked index goes to onSelected.
 */
class AmountPickerDialog private constructor(private val context: Context, private val onSelected: (Int) -> Unit) {

    private var options: List<ChargeOptions> = emptyList()
    /**
     * Starts at -1, so no row is checked unless setSelectedIndex is called.
     */
    private var selectedIndex = -1

    fun setItems(items: List<ChargeOptions>) {
        options = items
    }

    fun setChargeOptions(items: List<ChargeOptions>) = setItems(items)

    /**
     * -1 selects nothing.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun setSelectedPosition(index: Int) = setSelectedIndex(index)

    fun show(): AlertDialog {
        // Uses the default locale with exactly two decimals; in a US locale, 5 becomes "5.00" and
        // 12.5 becomes "12.50".
        val format = NumberFormat.getNumberInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
        // Labels keep the order of options, so the index given to onSelected indexes options
        // directly.
        val labels = options.map { format.format(it.amount.toDouble()) }.toTypedArray()
        return MaterialAlertDialogBuilder(context)
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                onSelected(which)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    companion object {
        /**
         * A picker set up by configure, ready to show.
         */
        fun create(context: Context, onSelected: (Int) -> Unit, configure: (AmountPickerDialog) -> Unit): AmountPickerDialog =
            AmountPickerDialog(context, onSelected).also(configure)
    }
}
