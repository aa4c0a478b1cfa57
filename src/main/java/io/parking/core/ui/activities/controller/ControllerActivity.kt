/*
 * Hosts a single Conductor router and opens one screen, chosen by the ControllerType stored under
 * CONTROLLER_KEY in the launching intent. onCreate attaches the router, applies the enter
 * animation and, unless a back stack was restored, asks the injected navigation handler to push
 * the matching controller. Extras needed by that controller are read from the intent in
 * routeToController. finish re-reads the same type to pick the exit animation, so the extra must
 * stay in the intent for the activity's whole life. Back, home and activity results are forwarded
 * to the router.
 */
package io.parking.core.ui.activities.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import app.payment2.BaseActivity
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.passportparking.mobile.parkwhiteplains.R
import app.navigation.MainNavigationEventHandler
import javax.inject.Inject

/**
 * Intent extra key whose value is a serialized ControllerType. It is read in onCreate and again in
 * finish.
 */
const val CONTROLLER_KEY = "CONTROLLER_KEY"

class ControllerActivity : BaseActivity() {

    override val screenName: String
        get() = "conductorActivity"

    companion object {
        /**
         * Each value maps to exactly one branch of routeToController. Adding a value also needs a
         * branch there, because the when statement covers every case.
         */
        enum class ControllerType {
            CREATE_SESSION_CONTROLLER,
            CONFIRM_PAYMENT_CONTROLLER,
            ADD_TIME_CONTROLLER,
            SESSION_DETAIL_CONTROLLER,
            ACCOUNT_CONTROLLER,
            PAYMENT_CONTROLLER,
            VEHICLES_CONTROLLER,
            SUPPORT_CONTROLLER,
            SETTINGS_CONTROLLER,
            RESOURCES_CONTROLLER,
            PARKING_HISTORY_CONTROLLER,
            EXTEND_SESSION_CONTROLLER
        }
    }

    /**
     * Assigned in onCreate and used by every other callback, so it must not be touched before
     * onCreate runs.
     */
    lateinit var router: Router
    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * overridePendingTransition(0, 0) turns off the open animation for these three types. All
     * other types keep the system default.
     */
    private fun applyEnterTransition(controllerType: ControllerType) {
        when (controllerType) {
            ControllerType.CREATE_SESSION_CONTROLLER,
            ControllerType.CONFIRM_PAYMENT_CONTROLLER,
            ControllerType.SESSION_DETAIL_CONTROLLER ->
                overridePendingTransition(0, 0)
            else -> Unit
        }
    }

    /**
     * Confirm-payment and session-detail screens slide down when closing, and create-session
     * closes with no animation. This runs from finish after super.finish(), which is where
     * overridePendingTransition takes effect for the closing activity.
     */
    private fun applyExitTransition(controllerType: ControllerType) {
        when (controllerType) {
            ControllerType.CONFIRM_PAYMENT_CONTROLLER,
            ControllerType.SESSION_DETAIL_CONTROLLER ->
                overridePendingTransition(0, R.anim.activity_slide_out_down)
            ControllerType.CREATE_SESSION_CONTROLLER ->
                overridePendingTransition(0, 0)
            else -> Unit
        }
    }

    /**
     * finish is called before the toast is made. The activity is still a valid context for the
     * toast, so the message still shows as the screen closes.
     */
    private fun showErrorAndFinish() {
        finish()
        Toast.makeText(this, resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT)
            .show()
    }

    @Suppress("LongMethod", "ComplexMethod")
    private fun routeToController(controllerType: ControllerType) {
        when (controllerType) {
            ControllerType.CREATE_SESSION_CONTROLLER -> {
                // When the extra is absent, a null zone number is passed through to the handler.
                val zoneNumber = intent?.extras?.getString("SELECTED_ZONE_FROM_FIND_PARKING")
                mainNavigationEventHandler.navigateToCreateSession(router, zoneNumber, true)
                Unit
            }

            // Bundle.getLong returns 0 for a missing key, so the error path runs only when the
            // intent has no extras at all. A missing SESSION_ID otherwise opens session 0.
            ControllerType.SESSION_DETAIL_CONTROLLER ->
                intent?.extras?.getLong("SESSION_ID")?.let {
                    val isFromCreateSession =
                        intent?.extras?.getBoolean("IS_APP_USING_V3_RATEPICKER") ?: false
                    mainNavigationEventHandler.navigateToSessionDetail(router, it, isFromCreateSession)
                } ?: showErrorAndFinish()

            // Missing strings become "", booleans false and QUOTE_ID 0. When the bundle itself is
            // absent, this branch pushes nothing and does not finish.
            ControllerType.CONFIRM_PAYMENT_CONTROLLER ->
                intent?.extras?.getBundle("QUICK_PARK_BUNDLE_KEY")
                    ?.let { bundle ->
                        mainNavigationEventHandler.navigateToConfirmPayment(
                            router = router,
                            quoteId = bundle.getLong("QUOTE_ID"),
                            isCreateSession = true,
                            zoneName = bundle.getString("ZONE_NAME") ?: "",
                            spaceNumberOrLicensePlate = bundle.getString("SPACE_OR_LPN") ?: "",
                            zoneNumber = bundle.getString("ZONE_NUMBER") ?: "",
                            isZoneSmsEnabled = bundle.getBoolean("ZONE_SMS_ENABLED"),
                            isFromMap = true,
                            locationType = bundle.getString("LOCATION_TYPE") ?: "",
                            isCommercialZoneSelected = bundle.getBoolean("IS_COMMERCIAL_ZONE_SELECTED"),
                            isWalletOnly = bundle.getBoolean("IS_WALLET_ONLY")
                        )
                    }

            // Same confirm-payment target, but it passes the existing sessionId instead of
            // isCreateSession, and reads its values from the add-time bundle.
            ControllerType.ADD_TIME_CONTROLLER ->
                intent?.extras?.getBundle("ADD_TIME_BUNDLE_KEY")
                    ?.let { bundle ->
                        mainNavigationEventHandler.navigateToConfirmPayment(
                            router = router,
                            quoteId = bundle.getLong("QUOTE_ID"),
                            sessionId = bundle.getLong("SESSION_ID"),
                            zoneName = bundle.getString("ZONE_NAME") ?: "",
                            spaceNumberOrLicensePlate = bundle.getString("SPACE_OR_LPN") ?: "",
                            zoneNumber = bundle.getString("ZONE_NUMBER") ?: "",
                            isFromMap = true,
                            locationType = bundle.getString("LOCATION_TYPE") ?: "",
                            isWalletOnly = bundle.getBoolean("IS_WALLET_ONLY")
                        )
                    }

            // As with session detail, a missing SESSION_ID reads as 0, and only a missing extras
            // bundle reaches showErrorAndFinish.
            ControllerType.EXTEND_SESSION_CONTROLLER -> intent?.extras?.getLong("SESSION_ID")
                ?.let {
                    mainNavigationEventHandler.navigateToExtendSession(
                        router = router, sessionId = it
                    )

                }
                ?: showErrorAndFinish()

            ControllerType.ACCOUNT_CONTROLLER -> mainNavigationEventHandler.navigateToAccount(router)

            // The payment screen is opened with null as its second argument.
            ControllerType.PAYMENT_CONTROLLER -> mainNavigationEventHandler.navigateToPayment(router, null)

            ControllerType.VEHICLES_CONTROLLER -> mainNavigationEventHandler.navigateToVehicles(router)
            ControllerType.SUPPORT_CONTROLLER -> mainNavigationEventHandler.navigateToSupport(router)
            ControllerType.SETTINGS_CONTROLLER -> mainNavigationEventHandler.navigateToSettings(router)

            ControllerType.RESOURCES_CONTROLLER -> mainNavigationEventHandler.navigateToResources(router)
            ControllerType.PARKING_HISTORY_CONTROLLER -> mainNavigationEventHandler.navigateToParkingHistory(router)
        }
    }

    /**
     * The type is read from the intent again here rather than cached, so the exit animation also
     * applies when finish comes from showErrorAndFinish or from back on the last controller.
     */
    override fun finish() {
        super.finish()
        (intent?.extras?.getSerializable(CONTROLLER_KEY) as ControllerType?)?.let {
            applyExitTransition(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding the result lets the hosted controllers receive results from activities they
        // started.
        router.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        when {
            // When the back stack holds one controller the activity finishes instead of going through the router, so the exit
            // transition in finish is applied.
            router.backstackSize == 1 -> finish()
            // With more than one controller, handleBack pops the top one. When the router
            // declines, the platform default handles back.
            !router.handleBack() -> super.onBackPressed()
        }
    }

    /**
     * savedInstanceState is passed to the router so that a recreated activity keeps its back
     * stack. The enter transition is still applied on every creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controller)
        router = Conductor.attachRouter(
            this, findViewById<ChangeHandlerFrameLayout>(R.id.controllerRoot), savedInstanceState
        )
        (intent?.extras?.getSerializable(CONTROLLER_KEY) as ControllerType?)?.let { controller ->
            applyEnterTransition(controller)
            // Runs only when CONTROLLER_KEY held a ControllerType and the router has no restored
            // back stack; a missing ControllerType takes the error path below.
            if (!router.hasRootController()) routeToController(controller)
        } ?: showErrorAndFinish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Home is always reported as handled, whatever popCurrentController() returns.
            android.R.id.home -> router.popCurrentController().let { true }
            else -> false
        }
}
