/*
 * Checks the home pager and recovery from a lost session. The pager must open on its middle page,
 * with map, sessions and account pages loaded, and back from the account page must return to the
 * middle. After the backend revokes the user's tokens, a search sends the app to login and clears
 * the crash reporter's user id. Phone code and PIN entry then sign the person in again. Locations
 * come from ShadowFusedLocation.
 */
package io.parking.core.ui.scenes.pager

import androidx.viewpager2.widget.ViewPager2
import app.AppDriver
import app.auth.PinEntryController
import app.account.AccountFragment
import app.findparking.FindParkingFragment
import app.findparking.MapDriver
import app.findparking.ShadowFusedLocation
import app.resources.ViewIds
import app.session.BasePaymentController
import backend.BackendServer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import login.LoginScreens.phoneToCode
import login.LoginScreens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    fun homeOpensOnActiveSessionsBetweenMapAndAccountAndALostSessionSignsInAgainByPhone() {
        val userId = AppDriver.signIn(backend)
        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        val pages = pager.findViewById<ViewPager2>(ViewIds.PAGER)
        val fm = pager.supportFragmentManager
        assertTrue(AppDriver.waitFor {
            // The f0, f1 and f2 tags are the ones ViewPager2's FragmentStateAdapter gives the
            // fragments for items 0, 1 and 2.
            pages.currentItem == 1 && fm.findFragmentByTag("f0") is FindParkingFragment &&
                fm.findFragmentByTag("f1") is BasePaymentController && fm.findFragmentByTag("f2") is AccountFragment
        })
        pager.showPage(PagerActivity.Page.ACCOUNT)
        assertTrue(AppDriver.waitFor { pages.currentItem == 2 })
        // Back on the account page must move to the middle page instead of leaving the activity.
        pager.onBackPressed()
        assertTrue(AppDriver.waitFor { pages.currentItem == 1 })

        // Signed out elsewhere: the next call the app makes is refused, the app forgets its tokens and the
        // crash reporter's user, and the phone login stays and signs the person in again.
        backend.revokeTokens(userId)
        pager.showPage(PagerActivity.Page.FIND_PARKING)
        // The search is the next call after the revoke, so it is the one refused.
        MapDriver.search(pager, "101", submit = true)
        // The !! fails the test if the app never tries to send the person to login.
        val onboarding = AppDriver.launch(OnBoardingActivity::class.java, AppDriver.sentToLogin(pager)!!)
        assertEquals("", FirebaseCrashlytics.getInstance().userId)
        // Enters the code the backend last issued for the phone login that the app kept.
        type(phoneToCode(onboarding), ViewIds.codeInput, backend.lastCode("+15550100")!!)
        type(AppDriver.awaitTop<PinEntryController>(onboarding.router).view!!, R.id.secure_input_field, "123456")
        AppDriver.followTo(AppDriver.followTo(onboarding, MainActivity::class.java), PagerActivity::class.java)
        // Signing in again sets the crash reporter's user id back to the user's id as a string.
        assertTrue(AppDriver.waitFor { FirebaseCrashlytics.getInstance().userId == "$userId" })
    }
}
