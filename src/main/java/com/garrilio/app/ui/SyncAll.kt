package com.garrilio.app.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Runs the folder sync tasks in parallel and gathers their failures. */
internal suspend fun MainViewModel.syncAll(ids: List<Long>, folder: String, count: Int): List<Throwable> = coroutineScope {
    // Failures come back as values, so one failing folder never cancels the others.
    ids.map { async { syncOne(it, folder, count) } }.awaitAll().filterNotNull()
}
