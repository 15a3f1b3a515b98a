/*
 * Runs block, then announces msg only if block returned normally.
 */
package com.garrilio.app.ui

import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.act(block: suspend () -> Unit, msg: String) {
    try {
        block()
        say(msg)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        refresh(); throw e
    }
}
