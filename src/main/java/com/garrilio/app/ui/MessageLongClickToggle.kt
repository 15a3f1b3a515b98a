package com.garrilio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

internal class MessageLongClickToggle(
    private val m: MessageEntity,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        // A long press adds the message to the selection or takes it out.
        toggle(selected, m)
    }
}
