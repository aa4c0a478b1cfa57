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
            backend.setTokenLifetimeSeconds(8)
            val signedInBy = System.currentTimeMillis() + 8_100
            AppDriver.signIn(backend)
            Thread.sleep(maxOf(0, signedInBy - System.currentTimeMillis()))
            val main = AppDriver.launch(MainActivity::class.java)
            assertTrue(AppDriver.follow(main) is PagerActivity)
            assertTrue(backend.refreshGrants() > 0)
        } finally {
            backend.stop()
        }
    }
}
