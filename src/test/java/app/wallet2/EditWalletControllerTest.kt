/*
 * Checks that the edit wallet screen changes a wallet's funding card and its reload amount, and
 * that both are saved on the backend. The test stores two cards and buys a wallet funded by the
 * first, ending 1111. It opens the wallet from the payment controller activity, picks the card
 * ending 4444 from the payment list and chooses a reload from a dialog. After saving, it reads the
 * wallet back until the card has changed, then checks the amount and the auto-reload flag.
 */
package app.wallet2

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.AppDriver
import app.AppDriver.api
import app.AppDriver.clickText
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.payment.checkout.PaymentListFragment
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditWalletControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun fundingSourceAndReloadAmountAreChangedFromThePaymentList() {
        AppDriver.signIn(backend)
        val first = addCard("4111111111111111")
        val second = addCard("5555555555554444")
        val offer = api("GET", "v1/parking/offers").asJsonArray[0].asJsonObject["id"].asLong
        val wallet = api("POST", "v1/parking/users/me/wallets",
            """{"offer_id":$offer,"payment":{"payment_type":"visa","payment_method_id":$first}}""").asJsonObject["id"].asLong
        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.PAYMENT_CONTROLLER))
        fun top(): Controller = activity.router.backstack.last().controller

        assertTrue(texts(activity).toString(), waitFor { clickText(top().view!!, "Wallet") && top() is EditWalletController })
        // Confirms the first card is shown as the starting source before the selector opens.
        assertTrue(texts(activity).toString(), waitFor { texts(top().view!!).any { "1111" in it } })
        top().view!!.findViewById<View>(R.id.paymentSelector).performClick()
        // The click is retried inside waitFor until the payment list is on top and shows the
        // second card.
        assertTrue(waitFor { top() is PaymentListFragment && clickText(top().view!!, "4444") })
        // Picking a card returns to the edit screen, which must now show the second card.
        assertTrue(texts(activity).toString(), waitFor { top() is EditWalletController && texts(top().view!!).any { "4444" in it } })
        top().view!!.findViewById<View>(R.id.reloadAmountRow).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // the row shows what the card pays for the $50.00 reload
        assertEquals("$50.50", top().view!!.findViewById<TextView>(R.id.reloadAmount).text.toString())
        top().view!!.findViewById<LoadingButton>(R.id.saveButton).button!!.performClick()

        // Polls instead of reading once, so the later reads see the wallet after its card has
        // changed.
        assertTrue(waitFor { api("GET", "v1/parking/users/me/wallets/$wallet").asJsonObject["card"].asJsonObject["id"].asLong == second })
        val saved = api("GET", "v1/parking/users/me/wallets/$wallet").asJsonObject
        assertEquals(50.0, saved["recharge_amount"].asDouble, 0.001)
        // Choosing a reload amount is expected to leave auto_recharge true on the stored wallet.
        assertTrue(saved["auto_recharge"].asBoolean)
    }

    /**
     * Posts a card with fixed details apart from its number and returns the new card's id.
     */
    private fun addCard(number: String) = api("POST", "v1/parking/users/me/cards",
        """{"number":"$number","cvv":123,"month":12,"year":2040,"postal_code":"10601","name":"Pat"}""").asJsonObject["id"].asLong
}
