package io.parking.core.ui.activities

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

}
