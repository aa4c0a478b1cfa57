package app.review

import app.AppDriver
import app.checkout.AfterSessionCreatedCoordinator
import app.checkout.ConfirmPaymentAction
import app.checkout.DisplayNothing
import app.checkout.DisplaySmsPreferences
import app.checkout.SessionPaymentViewModel
import app.di.Injector
import app.session.BasePaymentController
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReviewStateTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * After each payment the review state is asked (the count of asks is kept); the code's
     * rule never asks for a review, so the SMS choices follow when chosen, else nothing.
     */
    @Test
    fun afterAPaymentTheReviewRuleAnswersAndCountsSessions() {
        AppDriver.signIn(backend)
        // The confirm screen's view model, as the app builds it, and the coordinator it asks.
        val payment = BasePaymentController().also { Injector.inject(it) }.viewModelFactory
            .create(SessionPaymentViewModel::class.java)
        val coordinator = SessionPaymentViewModel::class.java.getDeclaredField("afterSessionCreatedCoordinator")
            .apply { isAccessible = true }.get(payment) as AfterSessionCreatedCoordinator
        val answers = mutableListOf<ConfirmPaymentAction>()
        coordinator.nextState().observeForever { answers.add(it) }
        AppDriver.waitFor(2_000) { false } // the user and the settings load
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppReviewPreferences(app.getSharedPreferences(app.packageName + "_preferences", 0))

        coordinator.postSessionFlag(true)
        coordinator.sessionCreated(41)
        AppDriver.waitFor { answers.size == 1 }
        assertEquals(listOf<ConfirmPaymentAction>(DisplaySmsPreferences(41)), answers)
        assertEquals(1, prefs.getSessionCount())

        coordinator.postSessionFlag(false)
        coordinator.sessionCreated(42)
        AppDriver.waitFor { answers.size == 2 }
        assertEquals(DisplayNothing(), answers[1])
        assertEquals(2, prefs.getSessionCount())
        assertEquals(0L, prefs.getLastInstantAsked())
    }
}
