/*
 * Hosts a Conductor router in the main layout and decides what it shows by asking TermsViewModel
 * for the terms status on each resume while the router has no root. A true status with the
 * terms-before-get-started preference auto-accepts the fetched documents and opens main. A true
 * status without that preference sets DocumentAcceptFragment as root, while a false status opens
 * main and an error also shows the document screen. It also stores each non-null user in
 * SessionStore and sets its id as the Firebase Analytics user id. The status subscription lives on
 * the view model and is disposed when it finishes and in onPause.
 */
package io.parking.core.ui.activities.main

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import app.payment2.BaseActivity
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.firebase.analytics.FirebaseAnalytics
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import javax.inject.Inject
import legal.DocumentAcceptFragment
import app.navigation.MainNavigationEventHandler
import app.preferences.OperatorLoginPreferenceUtil
import routing.RouterAttacher
import session.SessionStore
import app.terms.TermsViewModel

class MainActivity : BaseActivity() {

    @Inject
    lateinit var viewModel: TermsViewModel

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var preferences: OperatorLoginPreferenceUtil

    lateinit var router: Router

    private val sessionStore: SessionStore = SessionStore
    override val screenName = "main"

    /**
     * The disposable is nullable, so this does nothing when no status subscription has been
     * started.
     */
    private fun disposeSubscription() = viewModel.disposable?.dispose()
    /**
     * The same observer instance is handed to reObserve on every resume.
     */
    private val userObserver = Observer<User?> { onUserChanged(it) }

    fun storeUser(user: User) {
        sessionStore.store(user)
    }

    private fun onTermsAccepted(isTermsAccepted: Boolean) {
        if (isTermsAccepted) {
            if (preferences.isTermsScreenBeforeGetStartedScreen()) {
                // Documents are fetched and every id passed to acceptDocs, so terms are accepted
                // without showing a screen, and openMain runs at once without waiting for that
                // load.
                reObserve(viewModel.getDocuments(), this) { onTermsLoaded(it) }
                mainNavigationEventHandler.openMain(this)
                return
            }
            router.setRoot(
                RouterTransaction.with(DocumentAcceptFragment.newInstance())
            )
        } else {
            mainNavigationEventHandler.openMain(this)
        }
    }

    private fun onTermsLoaded(state: Resource<List<TermsAndConditions>>) {
        val docs = state.data
        // A null or empty data list skips acceptDocs, so nothing is accepted.
        if (!docs.isNullOrEmpty()) {
            viewModel.acceptDocs(docs.map { it.id })
        }
    }

    /**
     * Any failure of the status call falls back to the document accept screen.
     */
    private fun onTermsError(it: Throwable) {
        router.setRoot(
            RouterTransaction.with(DocumentAcceptFragment.newInstance())
        )
    }

    private fun onUserChanged(user: User?) {
        if (user != null) {
            storeUser(user)

            val analytics = FirebaseAnalytics.getInstance(this)
            // The analytics user id is set, as a string, only when the user has an id.
            user.id?.let { analytics.setUserId(it.toString()) }
        }
    }

    override fun onBackPressed() {
        // The router pops its own controllers first, and default back handling runs only when it
        // has none left.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Must be set here, before onResume reads router.
        router = RouterAttacher.attachRouter(
            this,
            findViewById<ViewGroup>(R.id.root),
            savedInstanceState
        )


        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onResume() {
        super.onResume()

        reObserve(viewModel.user, this, userObserver)

        // Only runs while no root controller is set, so a screen already shown is not replaced by
        // another terms check.
        if (!router.hasRootController()) {
            viewModel.disposable = viewModel.getTermsStatus()
                .doFinally { disposeSubscription() }
                .subscribe(::onTermsAccepted, ::onTermsError)
        }
    }

    override fun onPause() {
        // Dropping the pending status call stops a result from arriving while paused, and onResume
        // starts a new one if there is still no root.
        disposeSubscription()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow pops the top controller, and every other item returns false for default
            // handling.
            router.popCurrentController()
            return true
        }
        return false
    }
}
