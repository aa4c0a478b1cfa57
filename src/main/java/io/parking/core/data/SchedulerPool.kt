package io.parking.core.data

import jb.u_2

/**
 * Groups the instances used for computation, main-thread and io work so they can be replaced as
 * one set.
 */
interface SchedulerPool {
    val computation: u_2
    val mainThread: u_2
    val io: u_2
}
