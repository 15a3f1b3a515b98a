/*
 * Supplies the pull-to-refresh box's content: a full-size LazyColumn whose items come from
 * MessageListContent, fed the same view model, message state, flags, address map and selection
 * list.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.garrilio.app.data.MessageEntity

/**
 * Returns a BoxScope lambda so it can be passed directly as PullToRefreshBox content.
 */
internal fun PullToRefreshContent(
    vm: MainViewModel,
    messages: State<List<MessageEntity>>,
    showRecipient: Boolean,
    unified: Boolean,
    emails: Map<Long, String>,
    selected: SnapshotStateList<String>
): @Composable BoxScope.() -> Unit = {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        content = MessageListContent(vm, messages, showRecipient, unified, emails, selected)
    )
}
