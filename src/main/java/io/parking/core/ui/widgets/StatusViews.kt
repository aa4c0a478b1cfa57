package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.passportparking.mobile.parkwhiteplains.R

import app.resources.ViewIds

/**
 * A custom view that handles different states of data loading and display.
 * Manages loading, success, error, and empty states with appropriate UI feedback,
 * including a customizable refresh button for reloading data.
 *
 * Example usage:
 * ```kotlin
 * statusView.setState(StatusViews.State.LOADING)
 * statusView.setState(StatusViews.State.ERROR)
 * ```
 */
class StatusViews @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    enum class State {
        LOADING,
        SUCCESS_LOAD,
        ERROR,
        EMPTY
    }

    var currentState = State.LOADING

    /**
     * Interface for handling refresh actions.
     * Implementers will be notified when the refresh button is clicked.
     */
    interface RefreshListener {
        fun onRefresh()
    }

    /**
     * Handler for refresh button clicks.
     * Shows/hides refresh button based on presence of handler.
     *
     * @param value The refresh listener to handle refresh actions, or null to hide the refresh button
     */
    var refreshHandler: RefreshListener? = null
        set(value) {
            field = value
            if (value == null) {
                // refreshButton must exist in the inflated layout. The null initializer does not
                // call this setter; only later assignments do.
                findViewById<AlphaButton>(R.id.refreshButton).visibility = View.GONE
            } else {
                findViewById<AlphaButton>(R.id.refreshButton).visibility = View.VISIBLE
            }
        }

    @JvmName("updateRefreshHandler")
    fun setRefreshHandler(handler: RefreshListener?) {
        refreshHandler = handler
    }

    val views: MutableMap<Int, @JvmSuppressWildcards View> = mutableMapOf()

    private var iconResId: Int? = null
    private var message: kotlin.String? = null

    init {
        // Children must be inflated before the attribute block below looks them up.
        inflate(context, R.layout.view_status_views, this)

        context.theme.obtainStyledAttributes(attrs, R.styleable.StatusViews, 0, 0).apply {
            try {
                // getResourceId falls back to the search drawable, so an icon is always set. A
                // missing message keeps the text from the layout.
                iconResId = getResourceId(0, R.drawable.search)
                message = getString(1)

                iconResId?.let {
                    (findCachedView(ViewIds.statusIcon) as ImageView).setImageResource(it)
                }

                message?.let {
                    (findCachedView(ViewIds.messageText) as TextView).text = it
                }

                (findCachedView(ViewIds.refreshButton) as AlphaButton).setOnClickListener {
                    triggerRefresh()
                }
            } finally {
                recycle()
            }
        }
    }

    /**
     * Updates the view state and configures visibility of associated UI elements.
     * Manages visibility of loading indicator and empty state view.
     *
     * @param state The new state to display
     */
    fun setState(state: State) {
        // Only LOADING hides both the error and empty views. SUCCESS_LOAD leaves them as they
        // were, and EMPTY and ERROR do not hide each other.
        when (state) {
            State.LOADING -> {
                // !! throws when the id is not in the inflated layout.
                findCachedView(ViewIds.errorView)!!.visibility = View.GONE
                findCachedView(ViewIds.emptyView)!!.visibility = View.GONE
                (findCachedView(ViewIds.loadingProgress) as ProgressBar).visibility = View.VISIBLE
            }

            State.SUCCESS_LOAD -> {
                (findCachedView(ViewIds.loadingProgress) as ProgressBar).visibility = View.GONE
            }

            State.EMPTY -> {
                (findCachedView(ViewIds.loadingProgress) as ProgressBar).visibility = View.GONE
                findCachedView(ViewIds.emptyView)!!.visibility = View.VISIBLE
            }

            State.ERROR -> {
                (findCachedView(ViewIds.loadingProgress) as ProgressBar).visibility = View.GONE
                findCachedView(ViewIds.errorView)!!.visibility = View.VISIBLE
            }
        }

        currentState = state
    }

    /**
     * Triggers the refresh handler's refresh action.
     * Manually initiates a refresh as if the refresh button was clicked.
     *
     * Example:
     * ```kotlin
     * statusView.triggerRefresh()
     * ```
     */
    fun triggerRefresh() {
        refreshHandler?.onRefresh()
    }


    /**
     * Shows an error state with custom message and icon.
     *
     * @param errorMessage Custom error message to show
     * @param errorIcon Custom error icon
     */
    fun showError(errorMessage: kotlin.String?, errorIcon: Drawable?) {
        // Only updates content; setState(ERROR) is still needed to show the error view. A null
        // message or icon keeps the current one.
        errorMessage?.let {
            // The message is inserted into the error_message_loading_failed string rather than
            // shown as is.
            findCachedView(ViewIds.errorView)!!.findViewById<TextView>(ViewIds.errorMessage).text =
                context.resources.getString(R.string.error_message_loading_failed, it)
        }

        errorIcon?.let {
            findCachedView(ViewIds.errorView)!!.findViewById<ImageView>(ViewIds.errorIcon)?.apply {
                setImageDrawable(it)
            }
        }
    }

    /**
     * Found views are cached by id. A lookup that finds nothing is not cached and is retried on
     * the next call.
     */
    fun findCachedView(id: Int): View? = views.getOrElse(id) {
        findViewById<View>(id)?.also {
            views[id] = it
        }
    }
}
