/*
 * Builds a wallet history through the API and the backend, then opens it from the edit wallet
 * toolbar and checks its order and running balances. Setup stores a card and buys a wallet with
 * the first listed offer. It then pays a sixty-minute session from that wallet and applies a
 * backend adjustment. The screen is reached through the payment controller activity, its Wallet
 * row and a toolbar menu item, each step waited on before the next.
 */
package app.wallet.history

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.AppDriver
import app.AppDriver.api
import app.AppDriver.clickText
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.wallet2.EditWalletController
import backend.BackendServer
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.CONTROLLER_KEY
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTransactionsFragmentTest {
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun historyFromTheEditWalletToolbarListsNewestFirstWithRunningBalance() {
        val user = AppDriver.signIn(backend)
        val card = api("POST", "v1/parking/users/me/cards",
            """{"number":"4111111111111111","cvv":123,"month":12,"year":2040,"postal_code":"10601","name":"Pat"}""").asJsonObject["id"]
        // Uses the first offer the backend lists; the expected rows show its purchase crediting
        // $20.00.
        val offer = api("GET", "v1/parking/offers").asJsonArray[0].asJsonObject["id"]
        val wallet = api("POST", "v1/parking/users/me/wallets",
            """{"offer_id":$offer,"payment":{"payment_type":"visa","payment_method_id":$card}}""").asJsonObject["id"].asLong
        val zone = backend.addZone("501", "Test Lot", "lpn", 41.03, -73.76, BackendServer.RateBlock("Hourly", "variable", 60, 60, 2.0))
        val vehicle = backend.addVehicle(user, "ABC123", null, "US", "US-NY")
        val quote = api("POST", "v1/parking/quotes", """{"zone_id":$zone,"vehicle_id":$vehicle,"duration":60}""").asJsonObject["id"]
        // Paying the session from the wallet adds the -$2.00 charge.
        api("POST", "v1/parking/sessions", """{"quote_id":$quote,"payment":{"payment_type":"wallet","payment_method_id":$wallet}}""")
        // This adjustment is the newest entry and takes $0.50 off the $18.00 balance.
        backend.adjustWallet(user, wallet, -0.5)

        val activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.PAYMENT_CONTROLLER))
        fun top(): Controller = activity.router.backstack.last().controller
        assertTrue(texts(activity).toString(), waitFor { clickText(top().view!!, "Wallet") && top() is EditWalletController })
        // Waits until the toolbar has the history item, because performIdentifierAction does
        // nothing for an id the menu lacks.
        assertTrue(waitFor { top().view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_view_wallet_history) != null })
        top().view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_view_wallet_history, 0)
        assertTrue(waitFor { top() is WalletTransactionsFragment && texts(top().view!!).any { it.startsWith("Balance") } })

        // newest first: the adjustment, the parking charge, the purchase; each balance follows from the one below it
        val shown = texts(top().view!!).filter { it.startsWith("Balance") || it.startsWith("+") || it.startsWith("-") }
        assertEquals(listOf("Balance: $17.50", "-$0.50", "Balance: $18.00", "-$2.00", "Balance: $20.00", "+$20.00"), shown)
    }
}
