/*
 * Checks which splash state the view model settles on for combinations of nullable update,
 * auto-login, Facebook, PIN and missing-parker inputs, with each case run on its own fresh view
 * model.
 */
package io.parking.core.ui.scenes.splash

import app.di.Injector
import io.parking.core.ui.scenes.splash.SplashViewModel.SplashState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {

    /**
     * Gets a new view model from the injector on every call so no state carries over between
     * cases, and returns whatever the state LiveData holds right after resolveState; parkerMissing
     * defaults to false.
     */
    private fun stateAfter(update: Boolean?, autoLogin: Boolean?, facebook: Boolean?, pin: Boolean?, parkerMissing: Boolean? = false): SplashState? {
        val viewModel = Injector.component.splashViewModel()
        viewModel.resolveState(update, autoLogin, facebook, pin, parkerMissing)
        return viewModel.state.value
    }

    @Test
    fun missingParkerWinsThenUpdateThenLoginOutcome() {
        // A missing parker gives PASS_PIN_FAILED even with update true. Any null among the flags
        // keeps LOADING. UPDATE_REQUIRED needs update and auto-login both true. With update false,
        // Facebook gives PASS_FB, PIN gives ENTER_PIN, and otherwise PASS.
        assertEquals(SplashState.PASS_PIN_FAILED, stateAfter(true, null, null, null, parkerMissing = true))
        assertEquals(SplashState.LOADING, stateAfter(true, false, false, null))
        assertEquals(SplashState.LOADING, stateAfter(true, null, false, false))
        assertEquals(SplashState.UPDATE_REQUIRED, stateAfter(true, true, false, false))
        assertEquals(SplashState.LOADING, stateAfter(null, false, false, false))
        assertEquals(SplashState.PASS_FB, stateAfter(false, false, true, false))
        assertEquals(SplashState.ENTER_PIN, stateAfter(false, false, false, true))
        assertEquals(SplashState.PASS, stateAfter(false, false, false, false))
        assertEquals(SplashState.PASS, stateAfter(false, true, false, false))
    }
}
