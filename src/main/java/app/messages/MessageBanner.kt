/*
 * Shows one ErrorMessages as a Snackbar over the activity's content view. A caller sets the
 * content with message(), which returns the banner so calls can be chained, and then calls show().
 * show() builds the bar from the config's text, duration, colours, icon and click handler, and
 * keeps the bar in snackbar until it is dismissed. exit() dismisses that bar, and every dismissal
 * clears the field and runs onExit.
 */
package app.messages

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.error.ErrorMessages
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * Shows one [ErrorMessages] as a banner over the activity's content.
 */
class MessageBanner(private val activity: Activity) {

    /**
     * Replaced by message(); until then show() uses an ErrorMessages built with its defaults.
     */
    private var config: ErrorMessages = ErrorMessages()
    /**
     * Holds the bar on screen so exit() can dismiss it, and is null once it has been dismissed.
     */
    private var snackbar: Snackbar? = null

    /**
     * Runs once the banner has left the screen.
     */
    var onExit: (() -> Unit)? = null

    fun message(message: ErrorMessages): MessageBanner {
        config = message
        return this
    }

    fun show() {
        // Without a content view nothing is shown and onExit never runs.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val config = config
        // delayMillis() is passed as the Snackbar duration, which takes a positive value as
        // milliseconds.
        val bar = Snackbar.make(root, config.message, config.delayMillis().toInt())
        val text = bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        text?.maxLines = MAX_LINES
        config.bodyBgcolor?.let { bar.view.background = ContextCompat.getDrawable(activity, it) }
        when {
            config.bodyTxtColor != null -> bar.setTextColor(ContextCompat.getColor(activity, config.bodyTxtColor))
            config.isError -> bar.setTextColor(ERROR_COLOR)
        }
        config.infoIcon?.let { icon ->
            text?.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            // The gap between icon and text matches the text's start padding; the icon takes the
            // text colour only when one is configured.
            text?.compoundDrawablePadding = text?.paddingStart ?: 0
            config.bodyTxtColor?.let {
                text?.compoundDrawableTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, it))
            }
        }
        // The click handler receives this banner, so it can call exit() itself.
        config.infoClick?.let { click -> text?.setOnClickListener { click(this) } }
        bar.setAction(CLOSE_LABEL) { bar.dismiss() }
        config.closeTxtColor?.let { bar.setActionTextColor(ContextCompat.getColor(activity, it)) }
        // Runs on every dismissal, whether by timeout, swipe, the close action or exit().
        bar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                snackbar = null
                onExit?.invoke()
            }
        })
        snackbar = bar
        bar.show()
    }

    fun exit() {
        snackbar?.dismiss()
    }

    private companion object {
        const val MAX_LINES = 5
        const val CLOSE_LABEL = "\u2715"
        val ERROR_COLOR = Color.parseColor("#FF8A80")
    }
}
