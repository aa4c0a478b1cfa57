/*
 * Drives the splash screen from SplashViewModel's state and event streams: each state picks a
 * scene or starts loading the user, and events are forwarded to analytics. LOADING shows the
 * initial scene, whose enter action starts the logo throb. UPDATE_REQUIRED waits for that throb to
 * end through doneSubject, then swaps in the upgrade scene. The PASS and PIN states load the user
 * resource and hand off to SplashNavigationHandler once it finishes. The throb animation is shared
 * state: the initial scene creates it, and the other paths later cancel it or set its repeat
 * count, so they rely on LOADING having run its enter action first.
 */
package io.parking.core.ui.scenes.splash

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Scene
import app.navigation.LoginNavigator
import base.BaseController
import app.resources.ViewIds
import extensions.addIfNotNull
import extensions.clicksThrottled
import extensions.showWithListener
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.ui.scenes.splash.SplashViewModel.SplashEvent
import io.parking.core.ui.scenes.splash.SplashViewModel.SplashState
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import notifications.NotificationChannels
import navigation.SplashNavigationHandler
import analytics.AnalyticsTracker
import com.passportparking.mobile.parkwhiteplains.R

class SplashFragment : BaseController() {

    @Inject lateinit var splashViewModel: SplashViewModel
    @Inject lateinit var sessionStore: LoginNavigator
    private lateinit var splashNavigationHandler: SplashNavigationHandler
    private lateinit var animation : Animation

    override val screenName: String = "splash"
    /**
     * Emits true when the throb animation ends; subscribers added by playThrob see only emissions
     * made after they subscribe.
     */
    private val doneSubject = PublishSubject.create<Boolean>()

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_splash, container, false)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        splashNavigationHandler = SplashNavigationHandler()

        splashViewModel.state.observe(this, Observer {
            handleState(view, it)
        })

        deleteOldNotificationChannels()

        splashViewModel.checkLoggedIn()

        splashViewModel.events.observe(this, Observer {
            handleEvent(it)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AnalyticsTracker.track(this)
    }

    private fun handleState(view: View, state: SplashState?) {
        when (state) {
            SplashState.LOADING -> showInitialLoad(view)
            SplashState.UPDATE_REQUIRED -> playThrobThenPass(view)
            SplashState.PASS -> observeResource()
            SplashState.PASS_FB -> observeResource(hasFBAuthToken = true)
            SplashState.ENTER_PIN -> observeResource(attemptPinLogin = true)
            // A failed PIN login still loads the user resource and continues as PASS, with an
            // authentication error shown on top.
            SplashState.PASS_PIN_FAILED -> {
                observeResource()
                showErrorMessage(R.string.error_account_authentication)
            }
            null -> {}
        }
    }

    private fun handleEvent(event: SplashEvent?) {
        when (event) {
            SplashEvent.FACEBOOK_LOGIN -> {
                analytics.logEvent(event.event)
            }
            SplashEvent.AUTO_LOGIN_SUCCESS -> {
                analytics.logEvent(event.event)
            }
            SplashEvent.AUTO_LOGIN_FAIL -> {
                analytics.logEvent(event.event)
            }
            SplashEvent.AUTO_LOGIN_MISSING_KEYS -> {
                // Each entry of the event's boolean params becomes a Bundle flag; null params give
                // an empty Bundle.
                val params = Bundle().apply {
                    event.params?.entries?.forEach { putBoolean(it.key, it.value) }
                }
                analytics.logEvent(event.event, params)
            }
            null -> {}
        }
    }

    private fun showInitialLoad(view: View) {
        val container = view.findViewById<FrameLayout>(ViewIds.SCENE_CONTAINER)
        // The scene is built for the container inside the given view; the fragment must be
        // attached to an activity here.
        val scene = Scene.getSceneForLayout(container, R.layout.scene_initial_load, activity!!)
        // The throb starts only when the scene is entered, which is also where animation is first
        // assigned.
        scene.setEnterAction { startThrobAnimation(view) }
        scene.showWithListener(activity, null)
    }

    private fun startThrobAnimation(view: View) {
        animation = AnimationUtils.loadAnimation(activity, R.anim.rob_throb)
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            // Fires after the last repeat, so with repeatCount 1 set by playThrob the logo throbs
            // twice before doneSubject emits.
            override fun onAnimationEnd(p0: Animation?) {
                doneSubject.onNext(true)
            }
            override fun onAnimationRepeat(p0: Animation?) {}
        })
        val container = view.findViewById<FrameLayout>(ViewIds.SCENE_CONTAINER)
        val logo = container.findViewById<ImageView>(ViewIds.LOGO)
        logo.startAnimation(animation)
    }

    private fun observeResource(hasFBAuthToken: Boolean = false, attemptPinLogin: Boolean = false) {
        // Observes a new LiveData from loadUserResource on each call; the PIN and Facebook flags
        // are carried in the closure to handleResource.
        splashViewModel.loadUserResource().observe(this, Observer {
            handleResource(attemptPinLogin, hasFBAuthToken, it)
        })
    }

    private fun handleResource(attemptPinLogin: Boolean, hasFBAuthToken: Boolean, resource: Resource<*>) {
        when (resource.status) {
            // Error ends the splash the same way success does: either one stops the throb and
            // navigates, while other statuses are ignored.
            Status.SUCCESS, Status.ERROR -> {
                animation.cancel()
                // Only the PIN path passes on the view model's pin, auth method and temporary
                // password.
                if (attemptPinLogin) {
                    splashNavigationHandler.navigateToNext(activity, hasFBAuthToken, attemptPinLogin, splashViewModel.pin, splashViewModel.authMethod, splashViewModel.temporaryPassword)
                } else {
                    splashNavigationHandler.navigateToNext(activity, hasFBAuthToken, attemptPinLogin)
                }
            }
            else -> {}
        }
    }


    private fun playThrobThenPass(view: View) {
        playThrob(UpgradeRequiredScene(view, this))
    }

    private fun playThrob(onThrob: () -> Unit) {
        // Changes the animation that startThrobAnimation created, so LOADING must have entered its
        // scene before UPDATE_REQUIRED arrives.
        animation.repeatCount = 1
        // The subscription is added to disposables with the fragment's other subscriptions.
        disposables.addIfNotNull(
                doneSubject.subscribe { done ->
                    if (done) {
                        onThrob()
                    }
                }
        )
    }

    // Deletes the channels whose ids run from 303303 up to the current channel count
    private fun deleteOldNotificationChannels() {
        val context = activity ?: return
        // Notification channels exist only from API 26 on, so older versions skip the loop; the
        // loop also runs zero times when channelCount is 303303 or less.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelCount = NotificationChannels.channelCount()
            for (i in 303303 until channelCount) {
                manager.deleteNotificationChannel(i.toString())
            }
        }
    }

    companion object {

        /**
         * Being a () -> Unit, an instance can be handed to playThrob and run when the throb
         * finishes.
         */
        class UpgradeRequiredScene(private val view: View, private val fragment: SplashFragment) : () -> Unit {

            override fun invoke() {
                val container = view.findViewById<FrameLayout>(ViewIds.SCENE_CONTAINER)
                val scene = Scene.getSceneForLayout(container, R.layout.scene_upgrade_required, fragment.activity!!)
                // The text and button wiring run on scene entry, after the scene's views are in
                // the container.
                scene.setEnterAction { configure(view, fragment) }
                scene.showWithListener(fragment.activity, R.transition.transition_upgrade_required_scene)
            }

            private fun configure(view: View, fragment: SplashFragment) {
                val appName = view.resources.getString(R.string.app_name)
                // The description is formatted with the app name read from resources.
                view.findViewById<TextView>(ViewIds.DESCRIPTION).text = view.resources.getString(R.string.upgrade_description, appName)
                fragment.analytics.trackScreen(fragment.activity as Activity, "login_update_required", null)
                val updateButton = view.findViewById<Button>(ViewIds.UPDATE_BUTTON)
                // Throttled clicks go to onUpdateClicked; the subscription is kept in the
                // fragment's disposables.
                fragment.disposables.addIfNotNull(
                        updateButton.clicksThrottled()
                                .subscribe {
                                    onUpdateClicked(fragment)
                                }
                )
            }

            private fun onUpdateClicked(fragment: SplashFragment) {
                fragment.splashNavigationHandler.navigateToUpdate(fragment.activity)
                fragment.analytics.logEvent("login_update_now", null)
            }
        }

    }

}
