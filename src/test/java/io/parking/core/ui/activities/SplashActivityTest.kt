/*
 * Launches SplashActivity and follows where it leads in three cases. A fresh install reaches
 * onboarding. A signed-in user in a new process passes through onboarding and MainActivity to the
 * home tabs and is not sent to login. A backend minimum version of 2 brings up the upgrade scene.
 */
package io.parking.core.ui.activities

import android.os.SystemClock
import android.view.ViewGroup
import android.view.animation.Transformation
import android.view.View
import app.AppDriver
import app.resources.ViewIds
import backend.BackendServer
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun launcherReachesOnboarding() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        val next = AppDriver.follow(splash)
        assertTrue(next is OnBoardingActivity)
    }

    @Test
    fun signedInPersonInANewProcessLandsOnHomeTabsAndStays() {
        AppDriver.signIn(backend)
        AppDriver.newProcess()
        val onboarding = AppDriver.follow(AppDriver.launch(SplashActivity::class.java))
        val pager = AppDriver.followTo(AppDriver.followTo(onboarding, MainActivity::class.java), PagerActivity::class.java)
        // sentToLogin must return null over the 2_000 window passed to it.
        assertNull(AppDriver.sentToLogin(pager, 2_000))
    }

    @Test
    fun newerForcedVersionShowsUpgradeScene() {
        backend.setMinVersion(2)
        val splash = AppDriver.launch(SplashActivity::class.java)
        // the logo's throb runs on the test clock, as drawing frames would run it; when it ends the upgrade scene shows
        fun throb(view: View) {
            // getTransformation at the current uptime advances the animation, which lets it reach
            // its end; views with no animation are skipped by the safe call.
            view.animation?.getTransformation(SystemClock.uptimeMillis(), Transformation())
            // Recurses through every child, so animations anywhere in the tree are advanced.
            if (view is ViewGroup) (0 until view.childCount).forEach { throb(view.getChildAt(it)) }
        }
        // The tree is advanced again on every poll, until the update button is found.
        assertTrue(AppDriver.waitFor { throb(splash.window.decorView); splash.findViewById<View>(ViewIds.UPDATE_BUTTON) != null })
    }
}
