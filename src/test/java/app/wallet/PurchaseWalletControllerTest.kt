/*
 * Checks buying wallet credit for a quote in a zone flagged as wallet-only. start signs in, adds a
 * vehicle, adds the zone and sets its flag. card stores a card, and quote prices sixty minutes for
 * that zone and vehicle. The test adds the card before it opens the payment screen, then asks the
 * activity's navigation handler to show the wallet purchase. After paying, it checks the
 * confirmation text, the next screen and the balance stored on the backend.
 */
package app.wallet

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.AppDriver
import app.AppDriver.api
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.checkout.ConfirmWalletPaymentController
import backend.BackendServer
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseWalletControllerTest {
    private lateinit var backend: BackendServer
    /**
     * Filled in by start; both stay 0 until then, so quote is usable only after start has run.
     */
    private var zone = 0L
    private var vehicle = 0L

    @Before
    fun start() {
        backend = AppDriver.startBackend()
        vehicle = backend.addVehicle(AppDriver.signIn(backend), "ABC123", null, "US", "US-NY")
        zone = backend.addZone("501", "Wallet Lot", "lpn", 41.03, -73.76, BackendServer.RateBlock("Hourly", "variable", 60, 60, 2.0))
        backend.setZoneWalletOnly(zone, true)
    }

    @After
    fun stop() = backend.stop()

    /**
     * Interpolates the zone and vehicle ids into the request body and returns the new quote's id.
     */
    private fun quote(): Long = api("POST", "v1/parking/quotes", """{"zone_id":$zone,"vehicle_id":$vehicle,"duration":60}""").asJsonObject["id"].asLong
    private fun card(): Long = api("POST", "v1/parking/users/me/cards",
        """{"number":"4111111111111111","cvv":123,"month":12,"year":2040,"postal_code":"10601","name":"Pat"}""").asJsonObject["id"].asLong

    @Test
    fun walletOnlyQuoteIsFundedWithTheStoredCardThenShowsTheReceipt() {
        card()
        val quoteId = quote()
        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.PAYMENT_CONTROLLER))
        // Reads the top of the backstack at each call, so every waitFor sees whichever controller
        // is current.
        fun top(): Controller = activity.router.backstack.last().controller
        assertTrue(waitFor { top().view != null })
        // as the confirm screen does for a quote only a wallet can pay
        activity.mainNavigationEventHandler.showWalletPayment(activity.router, quoteId, top(), false, true)
        // the stored card, of a type the offer accepts, is the funding source already chosen
        assertTrue(texts(activity).toString(), waitFor { top() is PurchaseWalletController && texts(top().view!!).contains("Pat") })
        // The click goes to the LoadingButton's inner button; the !! throws if that button is
        // absent.
        top().view!!.findViewById<LoadingButton>(R.id.payButton).button!!.performClick()

        // Prints every text on screen if the funding message for $20.00 never appears.
        assertTrue(texts(activity).toString(), waitFor { texts(activity).any { it == "Your wallet was funded with $20.00." } })
        assertTrue(waitFor { top() is ConfirmWalletPaymentController })
        val wallets = api("GET", "v1/parking/users/me/wallets").asJsonArray
        // single throws unless exactly one wallet exists; its balance must be the $20.00 funded,
        // within 0.001.
        assertEquals(20.0, wallets.single().asJsonObject["balance"].asDouble, 0.001)
    }
}
