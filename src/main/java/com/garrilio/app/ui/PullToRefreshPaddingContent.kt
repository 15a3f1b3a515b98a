/*
 * Wraps the message list in a Material 3 pull-to-refresh box that fills the area inside the
 * padding it receives. The refresh indicator follows vm.busy, a pull runs RefreshMailboxAction,
 * and the list inside is built by PullToRefreshContent.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.garrilio.app.data.MessageEntity

/**
 * The opt-in is needed because PullToRefreshBox is experimental in Material 3; the returned lambda
 * applies the caller's padding before fillMaxSize.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun PullToRefreshPaddingContent(
    vm: MainViewModel,
    messages: State<List<MessageEntity>>,
    showRecipient: Boolean,
    unified: Boolean,
    emails: Map<Long, String>,
    selected: SnapshotStateList<String>
): @Composable (PaddingValues) -> Unit = { paddingValues ->
    PullToRefreshBox(
        isRefreshing = vm.busy,
        onRefresh = RefreshMailboxAction(vm),
        modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize(),
        content = PullToRefreshContent(vm, messages, showRecipient, unified, emails, selected)
    )
}
