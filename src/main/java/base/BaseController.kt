/*
 * Injection and onCreated run on the first context only. The final onCreateView calls createView
 * and then the view hooks, and Conductor's onDestroyView calls the teardown hooks. Attach and
 * detach move the lifecycle between RESUMED and CREATED. The subscription bag is disposed at
 * destroy. Error messages go through a NotificationQueue that is created when first needed and
 * dropped when the context goes away.
 */
package base

import analytics.ActivityAnalytics
import analytics.AnalyticsTracker
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.di.Injector
import app.error.ErrorMessages
import app.navigation.MainNavigationEventHandler
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import disposables.Disposable
import javax.inject.Inject
import notifications.NotificationQueue
import com.passportparking.mobile.parkwhiteplains.R

/**
 * Base of the app's Conductor screens. It is a lifecycle owner: created with the controller,
 * resumed while attached and destroyed with the controller, so LiveData can be observed with it.
 *
 * View hooks run in this order: [onViewInflated], [onViewCreated], [onViewBound] after the view is
 * inflated, and [onViewUnbound], [onViewDestroyed], [onDestroyView] when it is destroyed.
 */
abstract class BaseController : Controller, LifecycleOwner {

    constructor() : super()
    constructor(args: Bundle) : super(args)

    /**
     * Starts in CREATED, so LiveData observers registered before attach stay inactive until
     * onAttach.
     */
    private val lifecycleRegistry = LifecycleRegistry(this).apply {
        currentState = Lifecycle.State.CREATED
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    open val screenName: String = "base_controller"

    /**
     * Tag of the router transaction that shows this screen.
     */
    open val tag: String? = null

    val disposables = Disposable()

    val compositeDisposable: Disposable
        get() = disposables

    /**
     * Assigned again at every onContextAvailable rather than injected, so reading it before the
     * first context throws.
     */
    lateinit var analytics: AnalyticsTracker

    @Inject
    lateinit var mainNavigationListener: MainNavigationEventHandler

    /**
     * Keeps injection and onCreated to once, even when the context is lost and then regained.
     */
    private var created = false

    private var errorQueue: NotificationQueue? = null

    val arguments: Bundle
        get() = args

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        createView(inflater, container)

    /**
     * Final, so subclasses cannot skip or reorder the hooks. The saved view state is not passed
     * on.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = onCreateView(inflater, container)
        onViewInflated(view)
        onViewCreated(view)
        onViewBound(view)
        return view
    }

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        analytics = ActivityAnalytics(context)
        if (!created) {
            created = true
            Injector.inject(this)
            onCreated()
        }
    }

    /**
     * Runs once, the first time the controller has a context, after injection.
     */
    open fun onCreated() {}

    override fun onContextUnavailable() {
        super.onContextUnavailable()
        // The queue holds the old activity. It is rebuilt on the next showErrorMessage.
        errorQueue = null
    }

    open fun onViewInflated(view: View) {}

    open fun onViewCreated(view: View) {}

    open fun onViewBound(view: View) {}

    open fun onViewUnbound(view: View) {}

    open fun onViewDestroyed(view: View) {}

    open fun onDestroyView() {}

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Only RESUMED and CREATED are used. Detaching returns to CREATED, which pauses LiveData
        // observers.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        onViewUnbound(view)
        onViewDestroyed(view)
        onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are ended before the lifecycle reaches DESTROYED.
        disposables.dispose()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    fun requireContext(): Context = activity ?: throw IllegalStateException("$this is not attached to an activity")

    /**
     * Returns "" while detached, so text built from it can be empty.
     */
    fun getString(resId: Int, vararg formatArgs: Any?): String =
        activity?.getString(resId, *formatArgs) ?: ""

    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    /**
     * Titles nothing; with navigation, shows a back arrow that goes back.
     */
    open fun setupToolbar(toolbar: MaterialToolbar?, showNavigation: Boolean = router.backstackSize > 1) {
        // By default the arrow shows only when more than one controller is on the backstack, so a
        // root screen gets none. A null toolbar is left alone.
        if (toolbar == null || !showNavigation) return
        toolbar.navigationIcon = backArrow(toolbar.context)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    fun initToolbar(toolbar: MaterialToolbar?, showNavigation: Boolean = router.backstackSize > 1) =
        setupToolbar(toolbar, showNavigation)

    fun configBackButton(toolbar: MaterialToolbar?, showNavigation: Boolean) =
        setupToolbar(toolbar, showNavigation)

    /**
     * A progress of 1 draws the drawer icon in its fully turned back-arrow form.
     */
    private fun backArrow(context: Context): Drawable = DrawerArrowDrawable(context).apply { progress = 1f }

    open fun showErrorMessage(resId: Int) {
        val activity = activity ?: return
        // The queue is made once per context and reused, so later messages are added to the same
        // queue.
        val queue = errorQueue ?: NotificationQueue(activity).also { errorQueue = it }
        queue.add(ErrorMessages.error(activity.getString(resId))).show()
    }

    fun showError(resId: Int) = showErrorMessage(resId)

    open fun showServerError() {
        showErrorMessage(R.string.server_error)
    }

    /**
     * Leaves this screen.
     */
    fun close() {
        router.popController(this)
    }

    /**
     * Ends the screen's subscriptions.
     */
    fun releaseResources() {
        // After this call, anything added to disposables is ended at once.
        disposables.dispose()
    }
}
