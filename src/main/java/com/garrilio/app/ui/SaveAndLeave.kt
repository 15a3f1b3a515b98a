/*
 * Save action for the leave prompt: it closes the prompt, then hands the view model a draft built
 * from the current field values and attachments.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrilio.app.mail.OutAttachment

internal class SaveAndLeave(
    private val vm: MainViewModel,
    private val confirmLeave: MutableState<Boolean>,
    private val draft: Draft?,
    private val attachments: SnapshotStateList<OutAttachment>,
    private val from: MutableState<Long>,
    private val to: MutableState<String>,
    private val cc: MutableState<String>,
    private val bcc: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
        // With no existing draft, a new one is started from the selected account id, which is also
        // passed separately.
        vm.saveDraft(
            currentDraft(draft ?: Draft(from.value), attachments, from.value, to.value, cc.value, bcc.value, subject.value, body.value),
        )
    }
}
