/*
 * Names the RxJava schedulers for computation, main-thread and I/O work, so implementations can
 * swap them.
 */
package io.parking.core.data

import io.reactivex.Scheduler

interface SchedulerPool {
    val computation: Scheduler
    val mainThread: Scheduler
    val io: Scheduler
}
