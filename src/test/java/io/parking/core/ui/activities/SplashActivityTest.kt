package io.parking.core.ui.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.AppDriver
import app.resources.ViewIds
import backend.BackendServer
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import org.junit.After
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
    fun newerForcedVersionShowsUpgradeScene() {
        backend.setMinVersion(2)
        val splash = AppDriver.launch(SplashActivity::class.java)
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // drawing frames runs the logo's throb to its end, after which the upgrade scene shows
        assertTrue(AppDriver.waitFor { splash.window.decorView.draw(frame); splash.findViewById<View>(ViewIds.UPDATE_BUTTON) != null })
    }
}
