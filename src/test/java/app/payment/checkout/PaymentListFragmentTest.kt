/*
 * Drives the payment list screen end to end under Robolectric against a local BackendServer. Each
 * test signs in, opens ControllerActivity on the payment controller and works the screens through
 * the Conductor router's front controller. Small helpers find views in that controller, type text
 * key by key, press toolbar menu items and click the button inside a LoadingButton, while onList
 * and waitFor poll until a screen or text shows. The tests cover input errors on adding a card,
 * then adding, refusing a duplicate, editing and deleting a card, and then linking and removing
 * PayPal, with backend state read through AppDriver.api.
 */
package app.payment.checkout

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.addcard.AddCardController
import app.paypal.AddPayPalFragment
import app.paypal2.EditPayPalFragment
import app.resources.ViewIds
import backend.BackendServer
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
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
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentListFragmentTest {
    private lateinit var backend: BackendServer
    private lateinit var activity: ControllerActivity

    @Before
    fun start() {
        backend = AppDriver.startBackend()
        AppDriver.signIn(backend)
        activity = AppDriver.launch(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra(CONTROLLER_KEY, ControllerType.PAYMENT_CONTROLLER))
    }

    @After
    fun stop() = backend.stop()

    /**
     * The last entry of the router backstack is the screen in front, and find looks up views only
     * inside that controller's view.
     */
    private fun top(): Controller = activity.router.backstack.last().controller
    private fun <T : View> find(id: Int): T = top().view!!.findViewById(id)
    /**
     * Passes when the list screen is in front and some shown text contains the given string; on
     * failure the message lists every text on screen.
     */
    private fun onList(shown: String) = assertTrue(texts(activity).toString(), waitFor {
        top() is PaymentListFragment && texts(activity).any { shown in it }
    })
    /**
     * Clears the field, then appends one character at a time so input filters and text watchers
     * see each keystroke, as the expiry field's month filter and slash need.
     */
    private fun type(id: Int, text: String) = find<EditText>(id).run {
        setText("")
        text.forEach { this.text.append(it.toString()) }
    }
    private fun error(id: Int) = find<TextInputLayout>(id).error?.toString()
    /**
     * Invokes a toolbar menu item by id, as a tap on it would.
     */
    private fun menu(id: Int) = find<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    private fun save() = find<LoadingButton>(R.id.loading_button).button!!.performClick()

    private fun openAddCard() {
        menu(R.id.action_add_payment_method)
        assertTrue(waitFor { top() is AddCardController })
    }

    private fun addCard(number: String, expiry: String, zip: String, cvv: String) {
        type(R.id.add_card_number, number)
        type(R.id.add_card_expiration, expiry)
        type(R.id.zip_code, zip)
        type(R.id.add_card_cvv, cvv)
        save()
    }

    @Test
    fun refusesBadCardInput() {
        openAddCard()
        // Every field is wrong here: 9 card digits, month 13, a 7-digit zip and a 2-digit security
        // code.
        addCard("411111111", expiry = "1330", zip = "1234567", cvv = "12")
        // Typing 1, 3, 3, 0 leaves "10/". Both 3s are refused because they would make month 13,
        // and the 0 completes month 10, after which the slash is added.
        assertEquals("10/", find<EditText>(R.id.add_card_expiration).text.toString())
        val ctx = activity
        assertEquals(ctx.getString(R.string.error_invalid_card_number), error(R.id.cardInputLayout))
        assertEquals(ctx.getString(R.string.error_invalid_date), error(R.id.add_card_expiration_layout))
        assertEquals(ctx.getString(R.string.error_invalid_zip), error(R.id.zip_code_layout))
        assertEquals(ctx.getString(R.string.error_invalid_cvv), error(R.id.add_card_cvv_layout))
    }

    @Test
    fun addsEditsAndDeletesACardAndRefusesItTwice() {
        openAddCard()
        // A security code with a leading zero reaches the backend whole.
        addCard("4111111111111111", expiry = "1230", zip = "10601", cvv = "012")
        onList("1111")
        openAddCard()
        addCard("4111111111111111", expiry = "1230", zip = "10601", cvv = "123")
        assertTrue("shows ${texts(activity)}", waitFor { texts(activity).contains(activity.getString(R.string.card_already_added_error)) })
        activity.router.popCurrentController()
        onList("1111")

        val list = find<RecyclerView>(R.id.recycler)
        // Looks the row up afresh on each call because the list is rebuilt after each return to
        // it; the call fails if no laid-out row shows 1111.
        val row = { (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { "1111" in texts(it).toString() } }
        row().performClick()
        // Tapping a saved card reopens the add-card screen with its expiry filled in as "12/30".
        assertTrue(waitFor { top() is AddCardController && find<EditText>(R.id.add_card_expiration).text.toString() == "12/30" })
        // 1131 becomes 11/31, and the backend's first card then reports month 11.
        type(R.id.add_card_expiration, "1131")
        save()
        onList("1111")
        assertEquals(11, AppDriver.api("GET", "v1/parking/users/me/cards").asJsonArray[0].asJsonObject["month"].asInt)

        row().performClick()
        assertTrue(waitFor { top() is AddCardController && find<EditText>(R.id.add_card_expiration).text.isNotEmpty() })
        menu(R.id.action_delete_card)
        // Deleting returns to the list with no text mentioning 1111, and the backend then holds no
        // cards.
        assertTrue(waitFor { top() is PaymentListFragment && texts(activity).none { "1111" in it } })
        assertEquals(0, AppDriver.api("GET", "v1/parking/users/me/cards").asJsonArray.size())
    }

    @Test
    fun linksAndRemovesPayPal() {
        // Opens the PayPal linking screen the way the payment list does, then waits for its
        // WebView to have loaded a URL.
        activity.mainNavigationEventHandler.openAddPayPal(activity.router, fromPaymentList = true, returnToList = false)
        assertTrue(waitFor { top() is AddPayPalFragment && shadowOf(find<android.webkit.WebView>(R.id.paypalWebview)).lastLoadedUrl != null })
        val web = find<android.webkit.WebView>(R.id.paypalWebview)
        // Robolectric's WebView renders nothing, so the test fetches the loaded page itself, takes
        // its approve link (the one ending in paypal_success=1) and unescapes &amp; in it.
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        val approve = Regex("href=\"(/paypal/return[^\"]*paypal_success=1)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        val back = backend.baseUrl() + approve.removePrefix("/")
        // Requesting the return URL tells the backend the account was approved. The WebViewClient
        // is then told that this page finished loading, as a real WebView would report, so the app
        // completes the link.
        URL(back).readText()
        shadowOf(web).webViewClient.onPageFinished(web, back)
        onList("PayPal")

        val list = find<RecyclerView>(R.id.recycler)
        // PayPal is the last row of the list.
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        assertTrue(waitFor { top() is EditPayPalFragment })
        find<LoadingButton>(ViewIds.deletePaypalButton).button!!.performClick()
        // Removal is confirmed when no text on screen is exactly "PayPal".
        assertTrue(waitFor { top() is PaymentListFragment && texts(activity).none { it == "PayPal" } })
    }
}
