package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Follow the messages of the selected account and folder; ALL is the unified view over all inboxes.
internal suspend fun MainViewModel.emitMessages(c: FlowCollector<List<MessageEntity>>, k: Pair<Long, String>) {
    val (id, folder) = k
    c.emitAll(if (id == MainViewModel.ALL) repo.db.messages().unified(loaded.value) else repo.db.messages().observeFolder(id, folder, loaded.value))
}
