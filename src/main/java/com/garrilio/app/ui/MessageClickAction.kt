/*
 * Tap handler for a message. While anything is selected, a tap toggles this message's selection.
 * Otherwise it pushes a Message screen for it.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

internal class MessageClickAction(
    private val selected: SnapshotStateList<String>,
    private val m: MessageEntity,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        if (selected.isNotEmpty()) toggle(selected, m) else vm.push(Screen.Message(m))
    }
}
