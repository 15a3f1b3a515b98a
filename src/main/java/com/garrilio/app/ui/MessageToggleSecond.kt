package com.garrilio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

internal class MessageToggleSecond(
    private val m: MessageEntity,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        // This has the same body as MessageToggleFirst. Both call toggle(selected, m) directly.
        toggle(selected, m)
    }
}
