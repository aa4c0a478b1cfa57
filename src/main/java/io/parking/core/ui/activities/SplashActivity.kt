/*
 * Launch screen that places a Conductor router in the splash layout and shows SplashFragment as
 * its only root.
 */
package io.parking.core.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import app.payment2.BaseActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.scenes.splash.SplashFragment

class SplashActivity : BaseActivity() {

    override val screenName: String
        get() = "splash"

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val container = findViewById<FrameLayout>(R.id.router_content)
        // With a null saved state the router restores no back stack, so the root is set afresh
        // every time the activity is created.
        router = Conductor.attachRouter(this, container, null)
        router.setRoot(RouterTransaction.with(SplashFragment()))
    }
}
