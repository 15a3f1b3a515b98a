package com.garrilio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Pull the latest mail for one folder/inbox, then refresh folder lists and prefetch bodies quietly. */
internal suspend fun MainViewModel.refreshMessages(id: Long, folder: String, limit: Int, force: Boolean) {
    // ALL is the unified view over all accounts.
    val targets = if (id == MainViewModel.ALL) repo.db.accounts().all().map { it.id } else listOf(id)
    // The folder to pull "recent" for: the chosen folder, or Inbox for the unified view.
    val recentFolder = if (id == MainViewModel.ALL) "INBOX" else folder
    // Every account is synced in parallel; one failure doesn't cancel the others.
    val errors = syncAll(targets, recentFolder, limit)
    // Folder lists and body prefetch follow in the background.
    quietJob = viewModelScope.launch { refreshFolderIds(targets, force, recentFolder) }
    // Only surface an error if the refresh itself failed.
    errors.firstOrNull()?.let { throw it }
}
