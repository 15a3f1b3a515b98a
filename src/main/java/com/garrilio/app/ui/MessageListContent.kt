/*
 * Fills a LazyColumn for the mailbox: an empty-state item when there are no messages, one keyed
 * row per message, a load-more button when the view model allows it, and a trailing spacer. The
 * row content, keys and content types are all built from one read of the message state.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrilio.app.data.MessageEntity

/**
 * Implements the LazyListScope receiver function so an instance can be passed directly as
 * LazyColumn content.
 */
internal class MessageListContent(
    private val vm: MainViewModel,
    private val messages: State<List<MessageEntity>>,
    private val showRecipient: Boolean,
    private val unified: Boolean,
    private val emails: Map<Long, String>,
    private val selected: SnapshotStateList<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // With an empty list the items call below adds nothing, so the empty state and the final
        // spacer are the only items.
        if (messages.value.isEmpty()) {
            lazyListScope.item { MailboxEmptyState(vm).invoke(this) }
        }
        // Reading the list once keeps count, keys, content types and row content on the same
        // snapshot of messages.
        val messageList = messages.value
        lazyListScope.items(
            count = messageList.size,
            key = ItemKeyLookup(MessageKey, messageList),
            contentType = ItemContentTypeLookup(NoMessageContentType, messageList),
            itemContent = MessageItemContent(
                items = messageList,
                showRecipient = showRecipient,
                unified = unified,
                emails = emails,
                selected = selected,
                vm = vm
            )
        )
        if (messages.value.isNotEmpty()) {
            // For example, with 50 messages loaded the button is added only if vm.canLoadMore(50)
            // returns true.
            if (vm.canLoadMore(messages.value.size)) {
                lazyListScope.item(content = LoadMoreItem(vm))
            }
        }
        // Always added last, leaving 80 dp of blank space below the final item.
        lazyListScope.item {
            Spacer(Modifier.height(80.dp))
        }
    }
}
