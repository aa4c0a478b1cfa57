/*
 * Checks the Support screen against a started backend. A second Terms edition is published and
 * accepted through the API. The Support menu's Terms row must then open a WebViewController whose
 * loaded HTML holds the newest edition's text along with a phone link and an email link. The web
 * view's client is then handed those links and must start a dial intent and a view intent.
 */
package support

import android.content.Intent
import android.webkit.WebView
import app.AppDriver
import app.AppDriver.texts
import app.AppDriver.waitFor
import app.account.AccountScreens
import app.resources.ViewIds
import app.screens.WebViewController
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportControllerTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun newestTermsPageOpensAndItsLinksCallAndEmail() {
        AppDriver.signIn(backend)
        // A second edition, accepted: the app keeps both editions and opens the newest.
        val edition = backend.publishDocument("Terms of Service", "Terms of Service, second edition")
        // The new edition's id is sent as the accepted document through the API, not the UI.
        AppDriver.api("POST", "v1/parking/users/acceptance", """{"documentIds":["$edition"]}""")
        val activity = AccountScreens.open(AccountScreens.accountTab(), "Support")
        val support = AccountScreens.await(activity, SupportController::class.java)
        val menu = support.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.supportMenuList)
        assertTrue(texts(menu).toString(), waitFor {
            texts(menu) == listOf("FAQ", "Terms and Conditions", "Privacy Policy", "Contact us")
        })
        waitFor(1100) { false } // the menu takes one click a second
        // The click waits until the view model's terms documents include the new edition, so the
        // opened page is built from data that has it.
        assertTrue(waitFor { support.viewModel.termsDocuments.value?.data?.any { it.id == edition } == true })
        AccountScreens.click(menu, "Terms and Conditions")
        val page = AccountScreens.await(activity, WebViewController::class.java)
        val web = page.view!!.findViewById<WebView>(ViewIds.webView)
        // The page is read from the HTML last passed to loadDataWithBaseURL rather than from a
        // loaded URL.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html, listOf("Terms of Service, second edition", "tel:+15555550100", "mailto:support@example.com").all { it in html })

        // shouldOverrideUrlLoading is called directly as a link tap would call it; the tel link
        // must start ACTION_DIAL.
        val client = shadowOf(web).webViewClient
        client.shouldOverrideUrlLoading(web, "tel:+15555550100")
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        client.shouldOverrideUrlLoading(web, "mailto:support@example.com")
        // The mailto link must start ACTION_VIEW carrying the same URI as its data.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("mailto:support@example.com", it.dataString)
        }
    }
}
