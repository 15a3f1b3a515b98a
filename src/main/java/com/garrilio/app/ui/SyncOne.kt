package com.garrilio.app.ui

import java.util.concurrent.CancellationException

/** One folder sync, returning its failure or null. */
internal suspend fun MainViewModel.syncOne(id: Long, q: String, force: Int): Throwable? =
    try { repo.syncFolder(id, q, force); null }
    catch (e: CancellationException) { throw e }
    catch (e: Throwable) { e }
