/*
 * Checks that a signed-in user who launches MainActivity passes its terms gate and starts
 * PagerActivity, the home tabs, against a backend started fresh for each test.
 */
package io.parking.core.ui.activities.main

import app.AppDriver
import backend.BackendServer
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun signedInUserPassesTermsGateToHomeTabs() {
        AppDriver.signIn(backend)
        val main = AppDriver.launch(MainActivity::class.java)
        assertTrue(AppDriver.starts(main, PagerActivity::class.java))
    }
}
