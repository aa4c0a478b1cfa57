/*
 * Three executors, for disk, network and main-thread work, reach the repositories through one
 * injected object. The primary constructor takes any three executors, and the injected one
 * supplies the defaults. toScheduler turns any executor into an RxJava Scheduler.
 */
package io.parking.core.data

import android.os.Handler
import android.os.Looper
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Executor pools shared by the repositories.
 */
@Singleton
open class AppExecutors(
    private val diskIO: Executor,
    private val networkIO: Executor,
    private val mainThread: Executor
) {

    /**
     * One disk thread runs disk tasks one at a time, in submission order; network calls share
     * three threads.
     */
    @Inject
    constructor() : this(
        Executors.newSingleThreadExecutor(),
        Executors.newFixedThreadPool(3),
        MainThreadExecutor()
    )

    fun diskIO(): Executor = diskIO

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread

    private class MainThreadExecutor : Executor {
        /**
         * Bound to the main looper, so commands run on the UI thread whatever thread calls
         * execute.
         */
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            // Always posts, even from the main thread, so the command runs later and never inline.
            mainThreadHandler.post(command)
        }
    }
}

fun Executor.toScheduler(): Scheduler = Schedulers.from(this)
