/*
 * Checks that an expired access token is refreshed once the home tabs start requesting data. The
 * backend is started inside the test, so its token lifetime can be set before sign-in. finally
 * stops it even when an assertion fails.
 */
package io.parking.core.ui.activities.main

import app.AppDriver
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {

    @Test
    fun expiredTokenIsRefreshedBeforeTheRequestGoesOut() {
        val backend = AppDriver.startBackend()
        try {
            backend.setTokenLifetimeSeconds(3)
            AppDriver.signIn(backend)
            // The 3_500 ms pause outlasts the 3 second lifetime by half a second.
            Thread.sleep(3_500) // the stored access token expires
            val main = AppDriver.launch(MainActivity::class.java)
            AppDriver.followTo(main, PagerActivity::class.java) // its pages ask for the user's data
            // Passes only if the backend recorded at least one refresh grant.
            assertTrue(AppDriver.waitFor { backend.refreshGrants() > 0 })
        } finally {
            backend.stop()
        }
    }
}
