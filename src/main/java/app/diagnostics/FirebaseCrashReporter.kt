/*
 * Passes each CrashReporter call to the shared FirebaseCrashlytics instance.
 */
package app.diagnostics

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * [CrashReporter] specific implementation for Firebase.
 */
class FirebaseCrashReporter : CrashReporter {

  override fun log(message: String?) {
    // A null message is dropped rather than logged.
    message?.let {
      FirebaseCrashlytics.getInstance().log(it)
    }
  }

  override fun setUserId(id: String) {
    FirebaseCrashlytics.getInstance().setUserId(id)
  }

  override fun resetUserId() {
    FirebaseCrashlytics.getInstance().setUserId("")
  }

  override fun recordException(throwable: Throwable, vararg keys: Pair<String, String>) {
    // Every key is set before recordException, so the keys are already in place when this
    // exception is recorded.
    keys.forEach { FirebaseCrashlytics.getInstance().setCustomKey(it.first, it.second) }
    FirebaseCrashlytics.getInstance().recordException(throwable)
  }
}
