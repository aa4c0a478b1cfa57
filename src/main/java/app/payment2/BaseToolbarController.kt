/*
 * Base controller that binds the toolbar, shows error notifications and handles screen analytics
 * and subscription cleanup. onCreate tracks the screen and creates the notification queue, and the
 * show methods format resource strings and pass them to that queue. bindToolbar sets the title and
 * back navigation, clears the menu and then hands the toolbar to configureToolbar. onDestroy
 * disposes the shared disposables.
 */
package app.payment2

import analytics.ActivityAnalytics
import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import disposables.Disposable
import app.error.ErrorMessages
import notifications.NotificationQueue
import screens.BaseScreenController

/**
 * notificationQueue is set only in onCreate and only when an activity is attached. Enqueueing
 * notifications before that throws.
 */
open class BaseToolbarController : BaseScreenController() {

    private lateinit var notificationQueue: NotificationQueue

    val disposables = Disposable()

    lateinit var analytics: AnalyticsTracker

    /**
     * Subclasses override this so the screen view in onCreate is recorded under their own name.
     */
    open val screenName = "base_controller"

    var toolbar: MaterialToolbar? = null
        private set

    open fun clearToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.menu.clear()
    }

    fun enqueueNotifications(vararg configs: ErrorMessages) {
        activity?.apply {
            // When no activity is attached, the call is skipped without touching the queue.
            notificationQueue.add(*configs).show()
        }
    }

    fun showErrorMessage(resId: Int) {
        resources?.let {
            enqueueNotifications(ErrorMessages.error(it.getString(resId)))
        }
    }

    fun showFormattedError(resId: Int, vararg formatArgs: Any?) {
        resources?.let {
            enqueueNotifications(ErrorMessages.formattedError(it.getString(resId, *formatArgs)))
        }
    }

    fun showServerError() {
        showErrorMessage(R.string.server_error)
    }

    fun setSoftInputResize() {
        activity?.let {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    fun hideKeyboard() {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            view?.windowToken,
            0
        )
    }

    /**
     * Unlike the payment base controller, navigation defaults to hidden here rather than depending
     * on the backstack size.
     */
    fun setupToolbar(toolbar: MaterialToolbar, showNavigation: Boolean = false) =
        bindToolbar(toolbar, showNavigation)

    @JvmName("disposableBag")
    fun getDisposables() = disposables

    fun bindToolbar(
        toolbar: MaterialToolbar,
        showNavigation: Boolean = false,
        label: String = "",
        hideTitle: Boolean = false
    ) {
        this.toolbar = toolbar

        // With hideTitle set, the toolbar keeps whatever title it already had, and label is
        // ignored.
        if (!hideTitle) {
            this.toolbar?.title = label
        }

        if (showNavigation) {
            val navButtonContentDescription: String = resources.getString(R.string.content_description_back_button)
            val icon: Drawable? =
                ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)

            this.toolbar?.navigationIcon = icon
            this.toolbar?.navigationContentDescription = navButtonContentDescription

            this.toolbar?.setNavigationOnClickListener {
                // The navigation button always acts as back, through the activity's back handling.
                activity?.onBackPressed()
            }
        }
        this.toolbar?.let {
            // The menu is cleared before configureToolbar runs, so items added by configureToolbar
            // stay on the toolbar.
            clearToolbarMenu(it)
            configureToolbar(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A screen view is tracked each time onCreate runs, under the current screenName.
        analytics = ActivityAnalytics(activity as Context)
        analytics.trackScreen(activity as Activity, screenName, null)

        activity?.apply {
            notificationQueue = NotificationQueue(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions added to disposables end when onDestroy runs.
        disposables.dispose()
    }
}
