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
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.parking.core.data.auth.Token
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment

/** Drives the app as a person would: against the backend replacement, following started activities. */
object AppDriver {

    fun startBackend(): BackendServer = BackendServer.start(0).also {
        System.setProperty("app.baseUrl", it.baseUrl())
        newProcess() // the app's objects are made with the backend's address, as when the app starts
    }

    /** Makes the app's objects anew (ParkingApplication.onCreate), as a new process of the app does: it starts with no log trees. */
    fun newProcess() {
        timber.log.Timber.uprootAll()
        RuntimeEnvironment.getApplication().onCreate()
    }

    /**
     * Starts the app (the splash gets the client token) and signs a person in through its own
     * AuthClient, as after a confirmed code and the PIN: the app stores the tokens and the user.
     * [beforeLogin] runs once the account exists, before the app logs in.
     */
    fun signIn(backend: BackendServer, phone: String = "+15550100", pin: String = "123456", beforeLogin: () -> Unit = {}): Long {
        val splash = launch(SplashActivity::class.java)
        check(waitFor { shadowOf(splash).nextStartedActivity != null }) { "the splash did not finish" }
        val userId = backend.addUser(phone, pin)
        beforeLogin()
        val token = backend.confirmLogin(phone)
        var done = false
        var error: Throwable? = null
        Injector.component.authClient().authenticate(AuthService.Method.PHONE, phone, pin, token)
            .subscribe({ done = true }, { error = it })
        check(waitFor { done || error != null } && error == null) { "sign-in failed: $error" }
        return userId
    }

    /** Runs the main looper (its clock too), letting background work land, until [done] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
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
    fun follow(from: Activity, timeoutMs: Long = 20_000): Activity {
        var next: Intent? = null
        check(waitFor(timeoutMs) { shadowOf(from).nextStartedActivity?.also { next = it } != null }) {
            "${from.javaClass.simpleName} started no activity; it shows: ${texts(from)}"
        }
        val type = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return launch(type, next)
    }

    /** Waits for [from] to start [type], passing over other activities started before (the splash's late ones). */
    fun starts(from: Activity, type: Class<out Activity>, timeoutMs: Long = 20_000): Boolean = startedIntent(from, type, timeoutMs) != null

    private fun startedIntent(from: Activity, type: Class<out Activity>, timeoutMs: Long): Intent? {
        var next: Intent? = null
        waitFor(timeoutMs) { shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == type.name }?.also { next = it } != null }
        return next
    }

    /** Waits for [from] to send the person to login, which starts on a cleared task (the splash's starts of onboarding do not); null if it does not. */
    fun sentToLogin(from: Activity, timeoutMs: Long = 20_000): Intent? {
        var next: Intent? = null
        waitFor(timeoutMs) { shadowOf(from).nextStartedActivity?.takeIf { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }?.also { next = it } != null }
        return next
    }

    /** Like [follow], for the start of [type]. */
    fun <T : Activity> followTo(from: Activity, type: Class<T>): T =
        launch(type, checkNotNull(startedIntent(from, type, 20_000)) { "${type.simpleName} not started; ${texts(from)}" })

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Calls the backend with the id token the signed-in app stored; returns the JSON answer. */
    fun api(method: String, path: String, body: String? = null): JsonElement {
        val app = RuntimeEnvironment.getApplication()
        val stored = app.getSharedPreferences(app.packageName + "_preferences", 0).getString("id_token", null)
        val request = Request.Builder().url(System.getProperty("app.baseUrl") + path.removePrefix("/"))
            .header("Authorization", "Bearer " + Gson().fromJson(stored, Token::class.java).value)
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use {
            val text = it.body!!.string()
            check(it.isSuccessful) { "$method $path: ${it.code} $text" }
            return if (text.isEmpty()) JsonParser.parseString("{}") else JsonParser.parseString(text)
        }
    }

    /** Parks the signed-in user in a zone: a quote, then a start paid by a stored card; returns the session id. */
    fun park(zoneId: Long, minutes: Int): Long {
        val cards = api("GET", "v1/parking/users/me/cards").asJsonArray
        val card = if (cards.size() > 0) cards[0] else api("POST", "v1/parking/users/me/cards",
            """{"number":"4111111111111111","cvv":123,"month":12,"year":2040,"postal_code":"10601","name":"Pat"}""")
        val quote = api("POST", "v1/parking/quotes", """{"zone_id":$zoneId,"duration":$minutes}""")
        return api("POST", "v1/parking/sessions", """{"quote_id":${quote.asJsonObject["id"]},""" +
            """"payment":{"payment_type":"credit_card","payment_method_id":${card.asJsonObject["id"]}}}""")
            .asJsonObject["id"].asLong
    }

    /** Clicks the nearest clickable view holding a text that contains [text]; false when there is none. */
    fun clickText(view: View, text: String): Boolean = when {
        view.visibility != View.VISIBLE -> false
        view is TextView && text in view.text.toString() ->
            generateSequence(view as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick() == true
        view is ViewGroup -> (0 until view.childCount).any { clickText(view.getChildAt(it), text) }
        else -> false
    }

    /** Runs the looper until the top controller of [router] is an attached [T]; returns it. */
    inline fun <reified T : com.bluelinelabs.conductor.Controller> awaitTop(router: com.bluelinelabs.conductor.Router): T {
        val top = { router.backstack.lastOrNull()?.controller }
        check(waitFor { (top() as? T)?.isAttached == true }) { "top is ${top()}, not ${T::class.simpleName}" }
        return top() as T
    }
}
