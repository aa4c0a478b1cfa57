/*
 * Starts process-wide services in a fixed order: time-zone data, Firebase, logging, then the
 * dependency graph. The authorization tracker is started last, after Injector.init has built the
 * component it is taken from.
 */
package app

import android.app.Application
import app.di.Injector
import app.diagnostics.CrashReportingTree
import app.diagnostics.FirebaseCrashReporter
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.jakewharton.threetenabp.AndroidThreeTen
import com.passportparking.mobile.parkwhiteplains.R
import timber.log.Timber

/** Creates the dependency graph and starts the time zones, Firebase, crash-reporting logs and the authorization tracker. */
class ParkingApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // Firebase is set up from string resources only when no FirebaseApp exists yet, so an app
        // that is already initialized is not created twice.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.google_project_id))
                .build())
        }
        // The tree is planted before the graph is built, so logs written during Injector.init
        // already reach the crash reporter.
        Timber.plant(CrashReportingTree(FirebaseCrashReporter()))
        Injector.init(this)
        Injector.component.authorizationTracker().start()
    }
}
