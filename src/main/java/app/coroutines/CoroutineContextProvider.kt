/*
 * Hands out the main and IO dispatchers. Both properties are open and lazily created, so a test
 * subclass can replace them, and main() returns whichever main is in effect.
 */
package app.coroutines

import kotlinx.coroutines.Dispatchers
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

/**
 * Dispatchers for view-model coroutines, replaceable in tests.
 */
open class CoroutineContextProvider @Inject constructor() {
    open val main: CoroutineContext by lazy { Dispatchers.Main }
    open val io: CoroutineContext by lazy { Dispatchers.IO }

    fun main(): CoroutineContext = main
}
