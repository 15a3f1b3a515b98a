package com.garrilio.app.ui

import java.util.concurrent.CancellationException

/** One folder sync, returning its failure or null. */
internal suspend fun MainViewModel.syncOne(id: Long, folder: String, count: Int): Throwable? =
    try { repo.syncFolder(id, folder, count); null }
    catch (e: CancellationException) { throw e }
    catch (e: Throwable) { e }
