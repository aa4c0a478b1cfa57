package io.parking.core.data

import ic.a_2
import jb.u_2

/**
 * For testing.
 */
class TestSchedulerPool : SchedulerPool {

    /**
     * Each role gets its own instance from the same a_2.e() call.
     */
    override val computation: u_2 = a_2.e()

    override val mainThread: u_2 = a_2.e()

    override val io: u_2 = a_2.e()
}
