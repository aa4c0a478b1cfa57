package io.parking.core.data

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * For testing.
 */
class TestSchedulerPool : SchedulerPool {

    /**
     * Each role gets its own instance from the same Schedulers.trampoline() call.
     */
    override val computation: Scheduler = Schedulers.trampoline()

    override val mainThread: Scheduler = Schedulers.trampoline()

    override val io: Scheduler = Schedulers.trampoline()
}
