package app.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The app's alert dialog builder.
 */
open class DialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)

open class AlertBuilder(context: Context) : MaterialAlertDialogBuilder(context)

/**
 * Dismisses the dialog when the view is clicked.
 */
class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
