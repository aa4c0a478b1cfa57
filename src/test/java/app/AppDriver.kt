package app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.di.Injector
import backend.BackendServer
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as a person would: against the backend replacement, following started activities. */
object AppDriver {

    fun startBackend(): BackendServer = BackendServer.start(0).also {
        System.setProperty("app.baseUrl", it.baseUrl())
    }

    /**
     * Starts the app (the splash gets the client token) and signs a person in through its own
     * AuthClient, as after a confirmed code and the PIN: the app stores the tokens and the user.
     */
    fun signIn(backend: BackendServer, phone: String = "+15550100", pin: String = "123456"): Long {
        val splash = launch(SplashActivity::class.java)
        check(waitFor { shadowOf(splash).peekNextStartedActivity() != null }) { "the splash did not finish" }
        val userId = backend.addUser(phone, pin)
        val token = backend.confirmLogin(phone)
        var done = false
        var error: Throwable? = null
        Injector.component.authClient().authenticate(AuthService.Method.PHONE, phone, pin, token)
            .subscribe({ done = true }, { error = it })
        check(waitFor { done || error != null } && error == null) { "sign-in failed: $error" }
        return userId
    }

    /** Runs the main looper (its clock too), letting background work land, until [done] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent))
            .setup().get()

    /** Waits for [from] to start another activity and launches that one. */
    fun follow(from: Activity, timeoutMs: Long = 10_000): Activity {
        var next: Intent? = null
        check(waitFor(timeoutMs) { shadowOf(from).nextStartedActivity?.also { next = it } != null }) {
            "${from.javaClass.simpleName} started no activity; it shows: ${texts(from)}"
        }
        val type = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return launch(type, next)
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
