/*
 * Hosts another payment controller inside a Material bottom sheet managed by Conductor. show
 * builds the sheet, stores the root controller, callbacks and pop transition, and then pushes it,
 * or sets it as root on an empty router. When its view is bound, the sheet expands, a child router
 * shows the root controller and the root's toolbar gets a close button. Closing goes through
 * dismiss, which only hides the sheet; the STATE_HIDDEN callback then pops this controller and
 * runs onDismiss.
 */
package app.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.payment2.BasePaymentController
import app.resources.ViewIds
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.parkwhiteplains.R

class BottomSheetController : BasePaymentController() {

    private var sheetId: Int = 0
    private var onDismiss: (() -> Unit)? = null
    /**
     * Guards dismiss so the hidden state is requested only once, even when several close paths
     * fire.
     */
    private var dismissing = false
    /**
     * Set only through show; while it is null, setupChildRouter sets no root and setupCloseButton
     * attaches no listener.
     */
    private var rootController: BasePaymentController? = null
    private lateinit var childRouter: Router
    lateinit var behavior: BottomSheetBehavior<*>
    /**
     * Must be assigned before onViewBound (show does so), because setupChildRouter reads it
     * whenever a root controller is present.
     */
    lateinit var popTransition: ControllerChangeHandler

    /**
     * Optional outside listener; the behavior callback forwards every slide and state change to it
     * before doing its own handling.
     */
    var sheetCallback: BottomSheetBehavior.BottomSheetCallback? = null

    override val tag: String = "bottomsheet"

    private fun setupChildRouter(group: ViewGroup) {
        childRouter = getChildRouter(group)
        // When a pop leaves the child backstack empty, the whole sheet is dismissed instead of
        // staying open with no content.
        childRouter.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeCompleted(from: Controller?, to: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                if (!isPush) {
                    if (childRouter.backstack.isEmpty()) {
                        dismiss()
                    }
                }
            }

            override fun onChangeStarted(from: Controller?, to: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            }
        })
        // Lets the last child controller be popped, which is what makes the empty-backstack
        // dismiss above reachable.
        childRouter.setPopsLastView(true)
        rootController?.let {
            childRouter.setRoot(RouterTransaction.with(it).popChangeHandler(popTransition))
        }
    }

    private fun setupCloseButton() {
        // Setup X close button
        val root = rootController
        root?.addLifecycleListener(object : Controller.LifecycleListener() {
            // The toolbar's close icon, tint, description and click handler are applied again on
            // every postAttach callback of the root controller.
            override fun postAttach(controller: Controller, view: View) {
                super.postAttach(controller, view)
                rootController?.toolbar?.apply {
                    // activity!! throws if the controller has no activity when postAttach fires.
                    val activity = this@BottomSheetController.activity!!
                    navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_close)?.apply {
                        setTint(ContextCompat.getColor(activity, R.color.colorAccent))
                    }
                    setNavigationContentDescription(this@BottomSheetController.resources?.getString(R.string.content_description_close_button))

                    setNavigationOnClickListener {
                        dismiss()
                    }
                }
            }
        })
    }

    /**
     * Only requests STATE_HIDDEN; the pop of this controller and the onDismiss call happen later,
     * in onStateChanged.
     */
    fun dismiss() {
        if (!dismissing) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            dismissing = true
        }
    }

    override fun handleBack(): Boolean {
        // With more than one child, back pops the top one (a backstack of 3 becomes 2); with one
        // child, or if the pop fails, the whole sheet is dismissed. It always returns true, so
        // back is consumed here.
        if (childRouter.backstackSize != 1) {
            if (childRouter.popCurrentController()) return true
        }
        dismiss()
        return true
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val layout = view.findViewById<RelativeLayout>(R.id.bottomSheetContent)

        behavior = BottomSheetBehavior.from(view.findViewById<View>(ViewIds.bottomSheetContainer) as RelativeLayout)
        behavior.isHideable = true

        behavior.peekHeight = behavior.peekHeight

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (sheetCallback != null) {
                    sheetCallback!!.onSlide(bottomSheet, slideOffset)
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (sheetCallback != null) {
                    sheetCallback!!.onStateChanged(bottomSheet, newState)
                }
                // Reaching hidden, whether from dismiss or from a user swipe (isHideable is true),
                // removes this controller from its router and then notifies the caller.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    this@BottomSheetController.router.popController(this@BottomSheetController)
                    onDismiss?.invoke()
                }
            }
        })

        // Opens fully expanded before the child router and close button are set up.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        setupChildRouter(layout)
        setupCloseButton()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_bottomsheet, container, false)
    }

    companion object {

        fun show(router: Router,
                 rootController: BasePaymentController,
                 sheetId: Int = 0,
                 pushTransition: ControllerChangeHandler = VerticalChangeHandler(false),
                 popTransition: ControllerChangeHandler = VerticalChangeHandler(),
                 sheetCallback: BottomSheetBehavior.BottomSheetCallback? = null,
                 onDismiss: (() -> Unit)? = null,
                 tag: String? = null): BottomSheetController {
            val controller = BottomSheetController()
            // All fields are set before the transaction is pushed, because pushing can create and
            // bind the view, and onViewBound reads rootController and popTransition.
            controller.sheetId = sheetId
            controller.rootController = rootController
            controller.onDismiss = onDismiss
            controller.sheetCallback = sheetCallback
            controller.popTransition = popTransition
            val transaction =  RouterTransaction.with(controller)
                    .pushChangeHandler(pushTransition)
                    .popChangeHandler(popTransition)
                    .tag(tag)
            // An empty router gets the sheet as its root; otherwise the sheet is pushed over the
            // current top.
            if (router.backstackSize > 0) {
                router.pushController(transaction)
            } else {
                router.setRoot(transaction)
            }
            return controller
        }
    }

}
