/*
 * Callback bound to one attachment that removes it from the shared list.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrilio.app.mail.OutAttachment

internal class RemoveAttachment(
    private val attachments: SnapshotStateList<OutAttachment>,
    private val attachment: OutAttachment,
) : () -> Unit {
    override fun invoke() {
        // Removes only the first equal element; if none is found, the list stays unchanged.
        attachments.remove(attachment)
    }
}
