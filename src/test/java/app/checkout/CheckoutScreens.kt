/*
 * Sets up and drives the confirm-payment screen for the checkout tests. zoneId, quote and park
 * call the backend through AppDriver.api to find a zone, price a stay and start a session without
 * the UI. open shows a quote in a ControllerActivity with the quick-park bundle, and awaitReady
 * waits until that screen has chosen a payment. pay taps the pay button, and total formats a
 * quote's first fee as the tests look for it on screen.
 */
package app.checkout

import android.content.Intent
import android.os.Bundle
import app.AppDriver
import app.AppDriver.waitFor
import com.google.gson.JsonObject
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.robolectric.RuntimeEnvironment

/** The confirm-and-pay screen, reached as the active-sessions page opens it, and the backend calls around it. */
object CheckoutScreens {

    /**
     * Takes the first zone the search returns for number, with lat and lng fixed at 0; an empty
     * answer throws.
     */
    fun zoneId(number: String): Long =
        AppDriver.api("GET", "v1/parking/zones?number=$number&lat=0&lng=0").asJsonArray[0].asJsonObject["id"].asLong

    fun quote(zoneId: Long, vehicleId: Long, minutes: Int): JsonObject = AppDriver.api("POST", "v1/parking/quotes",
        """{"zone_id":$zoneId,"vehicle_id":$vehicleId,"duration":$minutes}""").asJsonObject

    /** Starts a session for the user's vehicle paid by [cardId]; returns its id. */
    fun park(zoneId: Long, vehicleId: Long, minutes: Int, cardId: Long): Long =
        AppDriver.api("POST", "v1/parking/sessions", """{"quote_id":${quote(zoneId, vehicleId, minutes)["id"]},""" +
            """"payment":{"payment_type":"credit_card","payment_method_id":$cardId}}""").asJsonObject["id"].asLong

    /** ControllerActivity(CONFIRM_PAYMENT_CONTROLLER) with the quick-park bundle, showing [quote]. */
    fun open(quote: JsonObject): Pair<ControllerActivity, ConfirmPaymentFragment> {
        // Only QUOTE_ID comes from the quote; the zone name, space, number and location type are
        // fixed values.
        val bundle = Bundle().apply {
            putLong("QUOTE_ID", quote["id"].asLong)
            putString("ZONE_NAME", "Main Street")
            putString("SPACE_OR_LPN", "ABC123")
            putString("ZONE_NUMBER", "101")
            putString("LOCATION_TYPE", "Zone")
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra(CONTROLLER_KEY, ControllerType.CONFIRM_PAYMENT_CONTROLLER).putExtra("QUICK_PARK_BUNDLE_KEY", bundle)
        val activity = AppDriver.launch(ControllerActivity::class.java, intent)
        return activity to awaitReady(activity.router)
    }

    /** Waits for the confirm screen on top of [router] with its quote shown and a payment chosen. */
    fun awaitReady(router: com.bluelinelabs.conductor.Router): ConfirmPaymentFragment {
        val screen = AppDriver.awaitTop<ConfirmPaymentFragment>(router)
        // A chosen payment item is the sign that the screen has loaded its payment methods;
        // otherwise check fails and lists the texts shown.
        check(waitFor { screen.view?.findViewById<PaymentSelector>(R.id.payment_selector)?.paymentItem != null }) {
            "no payment chosen; shows ${AppDriver.texts(screen.view!!)}"
        }
        return screen
    }

    fun pay(screen: ConfirmPaymentFragment) {
        screen.view!!.findViewById<LoadingButton>(R.id.walletView).button!!.performClick()
    }

    /**
     * Uses the first payment option and the default locale with two decimals, so 2.5 gives 2.50,
     * or 2,50 under a locale with a decimal comma.
     */
    fun total(quote: JsonObject): String =
        String.format("%.2f", quote["payment_options"].asJsonArray[0].asJsonObject["total"].asDouble)
}
