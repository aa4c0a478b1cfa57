package swap

/**
 * A screen shown in place of another: its toolbar offers close rather than back.
 */
interface SwapController

/**
 * A screen pushed from a [SwapController]; it also closes rather than going back.
 */
interface SwapChildController
