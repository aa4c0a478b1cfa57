/*
 * Drives the support screen: a collapsing toolbar titled Support and a menu whose taps open
 * Helpshift FAQs or conversations, or the terms and privacy documents. Dependencies are injected
 * in initPayments, and onViewCreated sets up the toolbar and then builds the menu. The menu starts
 * from the view model's cached contactUsEnabled flag. While that flag is unknown, app settings are
 * observed, and a contact-us row is appended once settings arrive with the flag on. Tap events
 * from the adapter's throttled stream are subscribed into disposables and routed by event type.
 */
package support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BasePaymentController
import app.preferences.AppSettings
import app.resources.ViewIds
import app.screens.WebViewController
import app.screens.withHorizontalTransition
import app.sessions.ui.addIfNotNull
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import app.di.Injector
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import app.navigation.MainNavigationEventHandler
import com.helpshift.support.Support
import support.SupportMenuAdapter.SupportEventType
import javax.inject.Inject

class SupportController :
    BasePaymentController() {

    /**
     * Set by Injector.inject in initPayments; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var viewModel: SupportViewModel

    @Inject lateinit var navigationEventHandler: MainNavigationEventHandler

    /**
     * Recreated on each setupMenu call and null before the first one, hence the ?.let guard in the
     * settings observer.
     */
    private var menuAdapter: SupportMenuAdapter? = null

    override val screenName = "support"

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).title = activity?.getString(R.string.support)
        val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout).findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, showNavigation = true)
        setupMenu(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_support, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        Injector.inject(this)
    }

    /**
     * On success, caches the flag in the view model so a later setupMenu skips observing, and
     * appends the contact-us row only when the flag is true; loading and error states are ignored.
     */
    private val resourceObserver = Observer<Resource<AppSettings>> { r ->
        when (r.status) {
            Status.SUCCESS -> {
                r.data?.let {
                    viewModel.contactUsEnabled = it.contactUsEnabled
                    if (it.contactUsEnabled == true) {
                        menuAdapter?.let { adapter ->
                            adapter.menuItems = adapter.menuItems.apply { add(adapter.contactUsItem) }
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * One options map is passed to Helpshift for both FAQ and conversation, but only the FAQ
     * branch writes enableContactUs, so a conversation reuses the last value set, or none.
     */
    private val contactParams: HashMap<String, Any> = HashMap()

    private fun setupMenu(view: View) {
        // Snapshot taken once at setup; the FAQ handler uses it, not the value delivered later by
        // the observer, so it is null if settings had not loaded yet.
        val appSettings = viewModel.appSettings.value?.data
        // Observes only while no earlier success has cached the flag.
        if (viewModel.contactUsEnabled == null) {
            viewModel.appSettings.reObserve(this, resourceObserver)
        }
        // observed so that the documents are available when a menu item is clicked
        viewModel.termsDocuments.reObserve(this) {
        }
        // Built with the cached flag: true adds contact-us at once, while null or false leaves it
        // out.
        menuAdapter = SupportMenuAdapter(
                activity as Context,
                viewModel.contactUsEnabled
        )
        val layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(ViewIds.supportMenuList).layoutManager = layoutManager
        view.findViewById<RecyclerView>(ViewIds.supportMenuList).adapter = menuAdapter
        // Errors in the event stream only print a stack trace.
        disposables.addIfNotNull(
                menuAdapter?.eventStream
                        ?.subscribe({ e ->
                            val data = viewModel.termsDocuments.value?.data
                            when (e) {
                                SupportEventType.FAQ -> {
                                    // A null snapshot counts as enabled, so contact-us is offered
                                    // ALWAYS inside the FAQs unless the settings explicitly said
                                    // false.
                                    if (appSettings?.contactUsEnabled ?: true) {
                                        contactParams["enableContactUs"] = "ALWAYS"
                                    } else {
                                        contactParams["enableContactUs"] = "NEVER"
                                    }
                                    analytics.logEvent("account_faq")
                                    Support.showFAQs(activity!!, contactParams)
                                }
                                SupportEventType.TERMS -> {
                                    analytics.logEvent("account_terms_selected")
                                    // Matches on the exact type string. If documents never loaded,
                                    // data is null, termsType is null, the check below is false,
                                    // and openWebPage gets null content, so nothing opens.
                                    val termsType: List<TermsAndConditions>? = data?.filter { it.type == "Terms of Service" }
                                    if (termsType?.isEmpty() == true) {
                                        // Documents loaded but none is Terms of Service: the named
                                        // static page opens instead.
                                        navigationEventHandler.openPage(router, "terms.html")
                                    } else {
                                        val terms = termsType?.firstOrNull()
                                        openWebPage(terms?.content)
                                    }
                                }
                                SupportEventType.PRIVACY -> {
                                    analytics.logEvent("account_privacy_policy_selected")
                                    val termsType: List<TermsAndConditions>? = data?.filter { it.type == "Privacy Policy" }
                                    if (termsType?.isEmpty() == true) {
                                        // Same fallback as terms, for a loaded list without a
                                        // Privacy Policy entry.
                                        navigationEventHandler.openPage(router, "privacy.html")
                                    } else {
                                        val terms = termsType?.firstOrNull()
                                        openWebPage(terms?.content)
                                    }
                                }
                                SupportEventType.CONTACT_US -> {
                                    analytics.logEvent("account_contact_us")
                                    Support.showConversation(activity!!, contactParams)
                                }
                            }
                        }, { it.printStackTrace() })
        )
    }

    /**
     * Pushes a web view with the given content and a horizontal transition; null content does
     * nothing.
     */
    private fun openWebPage(content: String?) {
        content?.let {
            router.pushController(
                    RouterTransaction.with(WebViewController.newInstance(content = content))
                            .withHorizontalTransition()
            )
        }
    }
}
