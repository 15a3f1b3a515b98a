/*
 * Builds the per-index row content for a lazy message list: it takes the message at the index,
 * shows the account's address only in unified view, checks selection by message key, and renders a
 * MessageRow wired to click, long-click, avatar and star actions.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

/**
 * The index comes from LazyListScope.items, so the count given there must match items.size or
 * items[index] throws.
 */
internal fun MessageItemContent(
    items: List<MessageEntity>,
    showRecipient: Boolean,
    unified: Boolean,
    emails: Map<Long, String>,
    selected: SnapshotStateList<String>,
    vm: MainViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val msg = items[index]
    val rcpt = if (unified) emails[msg.accountId] else null
    val sel = selected.contains(msg.key())
    MessageRow(
        m = msg,
        showRecipient = showRecipient,
        mailbox = rcpt,
        selected = sel,
        onClick = MessageClickAction(selected, msg, vm),
        // Kept stable across recompositions while the selection list and message stay the same.
        onLongClick = remember(selected, msg) { MessageLongClickToggle(msg, selected) },
        onAvatar = remember(selected, msg) { MessageAvatarToggle(msg, selected) },
        onStar = StarMessageAction(vm, msg)
    )
}
