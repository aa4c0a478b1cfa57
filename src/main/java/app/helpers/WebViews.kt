package app.helpers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import base.BaseController

/**
 * Opens the page in the browser; onError runs when there is none to open it.
 */
fun BaseController.showTabWebView(url: String, onError: () -> Unit) {
    val activity = activity ?: return
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        onError()
    }
}
