// Stand-in for the Firebase Crashlytics SDK entry point. The served SDK needs its Firebase components
// and a Google services project at run time, which Robolectric runs don't have; this one keeps the
// log, the keys, the user id and the recorded exceptions in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()
    val customKeys = mutableMapOf<String, String>()
    val recordedExceptions = mutableListOf<Throwable>()
    var userId = ""
        private set

    fun log(message: String) { logs += message }

    fun setUserId(id: String) { userId = id }

    fun setCustomKey(key: String, value: String) { customKeys[key] = value }

    fun recordException(throwable: Throwable) { recordedExceptions += throwable }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
