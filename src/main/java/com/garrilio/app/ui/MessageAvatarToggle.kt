package com.garrilio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

internal class MessageAvatarToggle(
    private val m: MessageEntity,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        // A tap on the avatar adds the message to the selection or takes it out.
        toggle(selected, m)
    }
}
