package com.garrilio.app.data

/** Runs the block on the IO dispatcher, so callers can stay on the main thread. */
internal suspend fun <T> io(block: suspend () -> T): T =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { block() }
