package io.parking.core.ui.scenes.pager

import androidx.viewpager2.widget.ViewPager2
import app.AppDriver
import app.account.AccountFragment
import app.findparking.FindParkingFragment
import app.findparking.MapDriver
import app.findparking.ShadowFusedLocation
import app.resources.ViewIds
import app.session.BasePaymentController
import backend.BackendServer
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class PagerActivityTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun homeOpensOnActiveSessionsBetweenMapAndAccountAndALostSessionGoesToLogin() {
        val userId = AppDriver.signIn(backend)
        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        val pages = pager.findViewById<ViewPager2>(ViewIds.PAGER)
        val fm = pager.supportFragmentManager
        assertTrue(AppDriver.waitFor {
            pages.currentItem == 1 && fm.findFragmentByTag("f0") is FindParkingFragment &&
                fm.findFragmentByTag("f1") is BasePaymentController && fm.findFragmentByTag("f2") is AccountFragment
        })
        pager.showPage(PagerActivity.Page.ACCOUNT)
        assertTrue(AppDriver.waitFor { pages.currentItem == 2 })
        pager.onBackPressed()
        assertTrue(AppDriver.waitFor { pages.currentItem == 1 })

        // Signed out elsewhere: the next call the app makes is refused and the app asks for a login.
        backend.revokeTokens(userId)
        pager.showPage(PagerActivity.Page.FIND_PARKING)
        MapDriver.search(pager, "101", submit = true)
        assertTrue(AppDriver.waitFor {
            shadowOf(pager).peekNextStartedActivity()?.component?.className == OnBoardingActivity::class.java.name
        })
    }
}
