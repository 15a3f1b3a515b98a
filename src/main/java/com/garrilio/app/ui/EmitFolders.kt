package com.garrilio.app.ui

import com.garrilio.app.data.FolderEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Suspend helpers for the flatMapLatest bodies: follow the folders of the selected account.
internal suspend fun MainViewModel.emitFolders(c: FlowCollector<List<FolderEntity>>, id: Long) {
    c.emitAll(repo.db.folders().observe(id))
}
