/*
 * Runs the legal-document acceptance flow as a Conductor controller. It shows either one combined
 * screen with links to the terms and privacy documents, or separate terms and privacy review
 * screens, where each document must be scrolled to its end before it can be accepted. The view
 * model's state LiveData chooses the screen and drives a scene transition. The documents LiveData
 * fills viewModel.documents, which every later lookup by type reads. Accept clicks record
 * acceptance in AccountStore, then move on to the privacy screen, route to a login screen, or
 * submit the document ids and navigate to the main screen.
 */
package legal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Scene
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import app.di.Injector
import app.payment2.BasePaymentController
import extensions.throttledClicks
import extensions.transitionTo
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import java.io.IOException
import javax.inject.Inject
import legal.TermsViewModel.DocumentAcceptViewState
import app.login.EmailLoginController
import app.login.GetStartedPhoneController
import app.navigation.MainNavigationEventHandler
import io.reactivex.disposables.Disposable
import timber.log.Timber
import app.preferences.LoginType
import app.resources.ViewIds
import app.screens.BottomSheetController
import app.screens.WebViewController
import account.AccountStore

/**
 * The Disposable returned by viewModel.acceptDocuments in submitAcceptedDocuments is not kept,
 * which the CheckResult lint check would otherwise flag.
 */
@SuppressLint("CheckResult")
class DocumentAcceptFragment(args: Bundle) : BasePaymentController(args) {
    override val screenName: String
        get() = SCREEN_NAME

    /**
     * Injected in initPayments, so it must not be touched before that call.
     */
    @Inject
    lateinit var viewModel: TermsViewModel

    @Inject
    lateinit var navigationEventHandler: MainNavigationEventHandler

    /**
     * Holds the throttled accept-click subscription. It is replaced on every document emission and
     * disposed with the view.
     */
    private var acceptDisposable: Disposable? = null

    /**
     * The value is passed to WebView.canScrollVertically, where a positive direction asks whether
     * the content can still scroll down.
     */
    private enum class ScrollDirection(val direction: Int) {
        Downwards(1);
    }

    private val stateObserver = Observer<DocumentAcceptViewState> { state ->
        onScreenStateChanged(state)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_document_accept, container, false)
    }

    /**
     * The toolbar starts hidden and becomes visible only on the privacy screen.
     */
    override fun onViewBound(view: View) {
        super.onViewBound(view)

        val toolbar: MaterialToolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar(toolbar, showNavigation = true)
        toolbar.visibility = View.GONE

        // Defaults are appended before observing so they stay in place when the repository
        // delivers an empty list.
        viewModel.addDefaultDocuments(view)

        // Each emission rebuilds the document list and rebinds the current screen.
        viewModel.documentsLiveData.reObserve(this) { resource ->
            onDocumentsLoaded(view, toolbar, resource)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Stops click delivery to a view that no longer exists.
        acceptDisposable?.dispose()
    }

    override fun initPayments() {
        super.initPayments()
        // Injection happens here, so viewModel and navigationEventHandler are available from this
        // point on.
        Injector.inject(this)

        viewModel.state.observe(this, stateObserver)
    }

    /**
     * Only on the privacy screen does back clear the stored acceptance and return to the terms
     * screen. On the other screens this override takes no action.
     */
    override fun goBack() {
        val value = viewModel.state.value
        if (value?.screen == ScreenType.PRIVACY_POLICY_SCREEN) {
            AccountStore(viewModel.sharedPreferences).setAcceptedDocuments(false)
            viewModel.showTermsAndConditions()
        }
    }

    private fun onDocumentsLoaded(
        view: View,
        toolbar: MaterialToolbar,
        resource: Resource<List<TermsAndConditions>>
    ) {
        // Null data replaces the list with an empty one, a non-empty list replaces it with a copy,
        // and an empty list skips the whole block. In that last case the two defaults from
        // addDefaultDocuments remain and no button or screen is bound.
        if (resource.data == null || resource.data.isNotEmpty()) {
            val editable: MutableList<TermsAndConditions> =
                if (resource.data != null) {
                    resource.data.toMutableList()
                } else {
                    ArrayList()
                }

            viewModel.documents = editable

            bindAcceptButton(view)

            // The screen is read from the current state rather than passed in, so it reflects
            // whatever the state LiveData last held.
            val screen = viewModel.state.value?.screen
            when (screen) {
                ScreenType.DEFAULT_DOCUMENTS_SCREEN ->
                    bindDocumentLinks(view)
                ScreenType.TERMS_AND_CONDITIONS_SCREEN ->
                    loadDocument("Terms of Service", TERMS_ASSET_PATH)

                ScreenType.PRIVACY_POLICY_SCREEN -> {
                    toolbar.visibility = View.VISIBLE
                    loadDocument("Privacy Policy", PRIVACY_ASSET_PATH)
                }
                null -> {}
            }
        }
    }

    /**
     * The scroll listener is installed before content loads, so the accept button re-evaluates on
     * every scroll of the new document.
     */
    private fun loadDocument(type: String, fileName: String) {
        val view = view
        val webView: WebView? = view?.findViewById(R.id.webView)
        webView?.isHorizontalScrollBarEnabled = false

        webView?.setOnScrollChangeListener { scrollView: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            onWebViewScrolled(
                webView,
                scrollView, scrollX, scrollY, oldScrollX, oldScrollY
            )
        }

        // The type strings match those used by addDefaultDocuments, so the first entry of that
        // type wins, whether it came from the repository or the defaults.
        val documentFile = viewModel.documents.firstOrNull { it.type == type }

        if (documentFile?.content != null) {
            // Inline HTML from the document takes priority. Passing a null base URL means relative
            // links inside it have nothing to resolve against.
            webView?.loadDataWithBaseURL(
                null,
                documentFile.content,
                "text/html; charset=utf-8",
                null,
                null
            )
        } else {
            try {
                // With no inline content, the bundled asset, such as terms.html, is loaded from
                // the app's assets folder.
                webView?.loadUrl("file:///android_asset/$fileName")
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    // The accept button stays disabled until the document can no longer scroll down.
    private fun onWebViewScrolled(
        webView: WebView,
        scrollView: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        getView()?.findViewById<LoadingButton>(ViewIds.acceptButton)?.isEnabled =
            !webView.canScrollVertically(ScrollDirection.Downwards.direction)
    }

    private fun bindAcceptButton(view: View) {
        // Disposing first keeps repeated document emissions from stacking several click
        // subscriptions on the same button.
        acceptDisposable?.dispose()

        acceptDisposable = view.findViewById<LoadingButton>(ViewIds.acceptButton)
            ?.button?.throttledClicks()?.subscribe { onAcceptClicked(it) }
    }

    private fun onAcceptClicked(it: Unit) {
        when (viewModel.state.value?.screen) {
            ScreenType.TERMS_AND_CONDITIONS_SCREEN -> {
                // The flag is set before the privacy step, which is why goBack clears it again
                // when leaving the privacy screen.
                AccountStore(viewModel.sharedPreferences).setAcceptedDocuments(true)

                if (viewModel.preferences.isSkipPrivacyPolicyScreen()) {
                    submitAcceptedDocuments()
                } else {
                    viewModel.showPrivacyPolicy()
                }
            }

            // On the combined screen and on the privacy screen, accepting completes the flow.
            ScreenType.DEFAULT_DOCUMENTS_SCREEN, ScreenType.PRIVACY_POLICY_SCREEN -> run {
                analytics.logEvent("login_terms_and_conditions_accept")

                if (viewModel.preferences.isTermsScreenBeforeGetStartedScreen()) {
                    routeToGetStarted()
                } else {
                    submitAcceptedDocuments()
                }
            }
            null -> {}
        }
    }

    private fun routeToGetStarted() {
        // A missing type means no navigation. A present type that is not the name of a LoginType
        // constant, including the empty default from newInstance, opens the phone screen.
        val args = args.getString("getStartedType") ?: return
        // this.args is needed because the local val named args shadows the controller property.
        val fbAvailable = this.args.getBoolean("fbAvailable")

        // For example, "EMAIL" opens the email login, while "" or "PHONE" opens the phone screen.
        if (LoginType.values().firstOrNull { it.name == args } == LoginType.EMAIL) {
            EmailLoginController.newInstance(fbAvailable)
        } else {
            GetStartedPhoneController.newInstance(fbAvailable)
        }.also {
            // setRoot replaces the whole back stack, so back cannot return to this screen.
            router.setRoot(RouterTransaction.with(it))
        }
    }

    private fun submitAcceptedDocuments() {
        // The ids of whatever documents are currently held are submitted, including defaults if
        // the repository list was empty.
        val ids = viewModel.documents.map { it.id }
        viewModel.acceptDocuments(ids)

        // Navigation is skipped when the controller is not attached to an activity.
        activity?.also {
            navigationEventHandler.navigateToMain(it)
        }
    }

    /**
     * This requires an attached activity and a view containing sceneRoot. Otherwise the not-null
     * assertions throw.
     */
    private fun createScene(layoutResId: Int): Scene {
        val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)!!
        return Scene.getSceneForLayout(sceneRoot, layoutResId, activity!!)
    }

    private fun bindDocumentLinks(view: View) {
        // If several documents share a type, each call replaces the previous listener, so the last
        // one of that type is the one opened.
        viewModel.documents.forEach { document ->
            when (document.type) {
                "Privacy Policy" -> {
                    view.findViewById<AlphaButton>(ViewIds.privacyButton)?.setOnClickListener {
                        openPrivacyPolicy(document, it)
                    }
                }

                "Terms of Service" -> {
                    view.findViewById<AlphaButton>(ViewIds.termsButton)?.setOnClickListener {
                        openTermsOfService(document, it)
                    }
                }
            }
        }
    }

    private fun openPrivacyPolicy(documentFile: TermsAndConditions, view: View) {
        analytics.logEvent("login_privacy_policy_selected")

        // Inline content is shown when present. Otherwise the bottom sheet falls back to the
        // bundled privacy asset.
        val controller = if (documentFile.content != null) {
            WebViewController.newInstance(documentFile.content)
        } else {
            WebViewController.newInstance(null, PRIVACY_ASSET_PATH)
        }

        BottomSheetController.show(router, controller)
    }

    private fun openTermsOfService(documentFile: TermsAndConditions, view: View) {
        analytics.logEvent("login_terms_selected")

        // Same fallback as the privacy link, but using the terms asset.
        val controller = if (documentFile.content != null) {
            WebViewController.newInstance(documentFile.content)
        } else {
            WebViewController.newInstance(null, TERMS_ASSET_PATH)
        }

        BottomSheetController.show(router, controller)
    }

    private fun onScreenStateChanged(state: DocumentAcceptViewState) {
        when (state.screen) {
            // The combined screen gets a new layout, but its links are only bound from
            // onDocumentsLoaded.
            ScreenType.DEFAULT_DOCUMENTS_SCREEN ->
                createScene(R.layout.view_terms_privacy).transitionTo(activity, null)

            ScreenType.TERMS_AND_CONDITIONS_SCREEN -> {
                view?.findViewById<MaterialToolbar>(ViewIds.toolbar)?.visibility = View.GONE

                // The title, accept button and WebView belong to the new scene layout, so they are
                // filled in the enter action, after the transition has inflated them.
                createScene(R.layout.view_terms_review).also {
                    it.setEnterAction {
                        showTermsReview()
                    }
                }.transitionTo(activity, null)
            }

            ScreenType.PRIVACY_POLICY_SCREEN -> {
                view?.findViewById<MaterialToolbar>(ViewIds.toolbar)?.visibility = View.VISIBLE

                createScene(R.layout.view_privacy_review).also {
                    it.setEnterAction {
                        showPrivacyReview()
                    }
                }.transitionTo(activity, null)
            }
        }
    }

    private fun showTermsReview() {
        view?.findViewById<TextView>(ViewIds.title)?.setText(R.string.terms_of_use)
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)?.also {
            it.buttonText = getStringOrEmpty(R.string.button_text_accept_terms)
            // Disabled until onWebViewScrolled sees that the WebView cannot scroll further down.
            it.isEnabled = false
        }
        loadDocument("Terms of Service", TERMS_ASSET_PATH)
    }

    private fun showPrivacyReview() {
        view?.findViewById<TextView>(ViewIds.title)?.setText(R.string.privacy_policy)
        view?.findViewById<LoadingButton>(ViewIds.acceptButton)?.also {
            it.buttonText = getStringOrEmpty(R.string.button_text_accept_privacy)
            it.isEnabled = false
        }
        loadDocument("Privacy Policy", PRIVACY_ASSET_PATH)
    }

    companion object {
        private const val SCREEN_NAME = "login_terms_and_conditions"
        /**
         * File names under the app's assets folder, used when a document has no inline content.
         */
        private const val PRIVACY_ASSET_PATH = "privacy.html"
        private const val TERMS_ASSET_PATH = "terms.html"

        /**
         * The empty default getStartedType still leads routeToGetStarted to the phone screen, not
         * to no navigation.
         */
        fun newInstance(
            fbAvailable: Boolean = false,
            getStartedType: String = ""
        ) = DocumentAcceptFragment(
            Bundle().apply {
                putBoolean("fbAvailable", fbAvailable)
                putString("getStartedType", getStartedType)
            }
        )
    }
}
