/*
 * Material alert dialog builder, declared open so it can be subclassed.
 */
package dialogs

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

open class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
