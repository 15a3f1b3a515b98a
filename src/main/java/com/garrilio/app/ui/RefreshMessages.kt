package com.garrilio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Pull the latest mail for one folder/inbox and start the quiet background catch-up (old mail). */
internal suspend fun MainViewModel.refreshMessages(id: Long, folder: String, limit: Int, force: Boolean) {
    // -2 is the unified view over all accounts.
    val targets = if (id == -2L) repo.db.accounts().all().map { it.id } else listOf(id)
    // The folder to pull "recent" for: the chosen folder, or Inbox for the unified view.
    val recentFolder = if (id == -2L) "INBOX" else folder
    // coroutineScope waits for every folder refresh started inside it.
    val errors = coroutineScope {
        targets.map { accountId ->
            async { runCatching { repo.refreshFolder(accountId, recentFolder, limit) }.exceptionOrNull() }
        }.awaitAll().filterNotNull()
    }
    // Catch up the older messages one account at a time in the background, yielding between accounts.
    quietJob = viewModelScope.launch {
        for (accountId in targets) {
            val folders = if (force) null else {
                val enabled = repo.db.folders().enabled(accountId).map { it.name }
                if (recentFolder in enabled) listOf(recentFolder) else enabled.take(1)
            }
            repo.ensureAll(accountId, force, folders, onProgress = { /* background — no UI change */ })
            kotlinx.coroutines.yield()
        }
    }
    // Only surface an error if the refresh itself failed.
    errors.firstOrNull()?.let { throw it }
}
