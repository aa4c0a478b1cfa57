package app.helpers

import android.content.Context

/**
 * The app's string of that name, or the fallback when the app has none.
 */
fun Context.appString(name: String, fallback: String): String {
    val id = resources.getIdentifier(name, "string", packageName)
    return if (id != 0) getString(id) else fallback
}
