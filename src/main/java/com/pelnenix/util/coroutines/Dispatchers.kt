/*
 * Gathers coroutine dispatchers in one place and runs background work in one application-wide
 * scope on IO. The SupervisorJob keeps one failing job from cancelling the others, and work logs
 * any Exception from its block instead of letting it escape.
 */
package com.pelnenix.util.coroutines

import com.pelnenix.util.CCLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Dispatchers {
    val Main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
    /**
     * Both properties would compile to getMain, so the lowercase alias is renamed for Java
     * callers.
     */
    @get:JvmName("getMainDispatcher")
    val main: CoroutineDispatcher get() = Main
    val IO: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.IO
}

private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs [block] on IO in the application-wide scope; a failure is logged under [name]. */
fun work(name: String, block: suspend CoroutineScope.() -> Unit): Job =
    applicationScope.launch(CoroutineName(name)) {
        try {
            block()
        } catch (e: Exception) {
            CCLogger.error("work", name, "failed: ${e.message}", e)
        }
    }
