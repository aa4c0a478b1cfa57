/*
 * Builds Material alert dialogs. One asks the user to confirm before a caller's action runs, and
 * one sends the user to the system location settings. confirmAndRun and confirmBeforeContinue
 * share one path. ErrorDialogs turns HTML text into styled text for dialog messages.
 */
package app.helpers

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.passportparking.mobile.parkwhiteplains.R

object DialogHelper {

    /**
     * With confirmation asked for, runs the action once the user confirms; otherwise runs it at once.
     */
    fun confirmBeforeContinue(context: Context, askFirst: Boolean?, action: () -> Unit) {
        // Only an explicit true asks first, so null and false both run the action at once.
        if (askFirst == true) confirm(context, action) else action()
    }

    /**
     * Same as confirmBeforeContinue for callers holding a non-null flag.
     */
    fun confirmAndRun(context: Context, askFirst: Boolean, action: () -> Unit) =
        confirmBeforeContinue(context, askFirst, action)

    private fun confirm(context: Context, action: () -> Unit) {
        // The action runs only from the OK button; cancel, or any other dismissal, leaves it
        // unrun.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_parking_session)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    /**
     * Asks to turn location services on, opening their settings screen.
     */
    fun showLocationServicesDialog(context: Context) {
        // OK starts the system location settings screen from the given context; cancel only closes
        // the dialog.
        MaterialAlertDialogBuilder(context)
            .setMessage(R.string.location_services_disabled)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }
}

object ErrorDialogs {
    /**
     * Legacy mode separates block elements such as paragraphs with blank lines.
     */
    fun fromHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
