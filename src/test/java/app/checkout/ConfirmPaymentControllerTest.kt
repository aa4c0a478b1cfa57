/*
 * Checks how the confirm-payment screen handles refused payments, an unavailable Google Pay and
 * wallet payments against the backend replacement. Each test signs in, adds a vehicle and cards on
 * the backend, builds a quote through CheckoutScreens and opens it. After pay, the outcome is read
 * from the screen's texts and from the server's session list. The first test runs three refusals
 * in one method, reusing the activity and screen variables, and restores the quote lifetime it
 * changes.
 */
package app.checkout

import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import android.view.View
import backend.BackendServer
import app.payment.WalletPaymentItem
import com.bluelinelabs.conductor.Controller
import io.parking.core.ui.widgets.payment.PaymentSelector
import com.passportparking.mobile.parkwhiteplains.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConfirmPaymentControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() { backend = AppDriver.startBackend() }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun refusedPaymentsShowTheMessageOfTheirServerAnswer() {
        val user = AppDriver.signIn(backend)
        // addVehicle returns the vehicle id that the quotes below are priced for.
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4000000000000002", 12, 2040)
        val zone = CheckoutScreens.zoneId("101")

        // 402 "Card declined": the card's own message, and no session.
        var (activity, screen) = CheckoutScreens.open(CheckoutScreens.quote(zone, vehicle, 60))
        CheckoutScreens.pay(screen)
        assertTrue("shows ${texts(activity)}", waitFor { "Your card was declined." in texts(activity) })
        // A refused payment must leave the session list empty.
        assertTrue(AppDriver.api("GET", "v1/parking/sessions").asJsonArray.isEmpty)

        // 400 "Quote Expired" (a quote that lives 0 s): a dialog rather than a message.
        backend.setQuoteLifetimeSeconds(0)
        CheckoutScreens.open(CheckoutScreens.quote(zone, vehicle, 60)).let { activity = it.first; screen = it.second }
        CheckoutScreens.pay(screen)
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.let { "Price expired" in texts(it.window!!.decorView) } == true })
        ShadowDialog.getLatestDialog().dismiss()
        // Puts the lifetime back to 300 s so the next quote stays valid while the screen pays it.
        backend.setQuoteLifetimeSeconds(300)

        // 409 "Repark lockout": the vehicle already parks in the zone.
        val quote = CheckoutScreens.quote(zone, vehicle, 60)
        // A second card pays this session through the API, and it becomes the user's only session.
        CheckoutScreens.park(zone, vehicle, 30, backend.addCard(user, "4111111111111111", 12, 2040))
        CheckoutScreens.open(quote).let { activity = it.first; screen = it.second }
        CheckoutScreens.pay(screen)
        assertTrue("shows ${texts(activity)}", waitFor { "You cannot park again in this zone yet." in texts(activity) })
        // A size of 1 means only the session from park exists and the refused payment made none.
        assertTrue(AppDriver.api("GET", "v1/parking/sessions").asJsonArray.size() == 1)
    }

    @Test
    fun googlePayThatIsNotAvailableFailsWithItsMessage() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        backend.addCard(user, "4111111111111111", 12, 2040)
        val (activity, screen) = CheckoutScreens.open(CheckoutScreens.quote(CheckoutScreens.zoneId("101"), vehicle, 60))
        screen.view!!.findViewById<View>(R.id.payment_selector).performClick()
        // Runs inside waitFor, so the tap is retried until the payment-method list is on top and
        // shows Google Pay; awaitTop takes the base Controller type so it returns whatever is on
        // top.
        assertTrue(waitFor { (AppDriver.awaitTop<Controller>(activity.router) as? PaymentMethodFragment)?.view?.let { AppDriver.clickText(it, "Google Pay") } == true })
        // Picking a method returns to a confirm screen, which is awaited anew and paid in place of
        // the earlier one.
        val again = CheckoutScreens.awaitReady(activity.router)
        CheckoutScreens.pay(again)
        // The expected text is the string resource of PAYMENT_FAILED, read through the activity.
        val failed = activity.getString(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
        assertTrue("shows ${texts(activity)}", waitFor { failed in texts(activity) })
        assertTrue(AppDriver.api("GET", "v1/parking/sessions").asJsonArray.isEmpty)
    }

    @Test
    fun payingWithAWalletThatCoversTheQuoteLowersItsBalance() {
        val user = AppDriver.signIn(backend)
        val vehicle = backend.addVehicle(user, "ABC123", "Car", "US", "US-NY")
        val card = backend.addCard(user, "4111111111111111", 12, 2040)
        // Buys the first offer the backend lists as a wallet, paid with the card just added.
        val offer = AppDriver.api("GET", "v1/parking/offers").asJsonArray[0].asJsonObject["id"]
        val wallet = AppDriver.api("POST", "v1/parking/users/me/wallets",
            """{"offer_id":$offer,"payment":{"payment_type":"visa","payment_method_id":$card}}""").asJsonObject
        val quote = CheckoutScreens.quote(CheckoutScreens.zoneId("101"), vehicle, 60)
        val (activity, screen) = CheckoutScreens.open(quote)
        // With a wallet bought, the screen picks it as the payment without any tap.
        assertTrue(waitFor { screen.view!!.findViewById<PaymentSelector>(R.id.payment_selector).paymentItem is WalletPaymentItem })
        CheckoutScreens.pay(screen)

        // The API call repeats inside waitFor until the active session appears.
        assertTrue("shows ${texts(activity)}", waitFor { !AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.isEmpty })
        val session = AppDriver.api("GET", "v1/parking/sessions?active=true").asJsonArray.single().asJsonObject
        assertEquals(wallet["id"].asLong, session["wallet"].asJsonObject["id"].asLong)
        // The wallet fee is the payment option whose first method is wallet; first throws if there
        // is none.
        val fee = quote["payment_options"].asJsonArray.first { it.asJsonObject["payment_methods"].asJsonArray[0].asString == "wallet" }
        val balance = AppDriver.api("GET", "v1/parking/users/me/wallets/${wallet["id"]}").asJsonObject["balance"].asDouble
        // The balance after paying equals the balance at purchase minus the wallet fee, within
        // 0.001; for example, 20.00 less 2.50 leaves 17.50.
        assertEquals(wallet["balance"].asDouble - fee.asJsonObject["total"].asDouble, balance, 0.001)
    }
}
