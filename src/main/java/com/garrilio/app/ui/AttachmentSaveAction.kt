/*
 * Clears the shared attachment state, records the attachment in savingState, then launches the
 * launcher with the attachment's name as its String input.
 */
package com.garrilio.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.garrilio.app.mail.AttachmentInfo

internal class AttachmentSaveAction(
    private val attachment: AttachmentInfo,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val attachmentState: MutableState<AttachmentInfo?>,
    private val savingState: MutableState<AttachmentInfo?>
) : () -> Unit {
    override fun invoke() {
        attachmentState.value = null
        // Set before launch because the launcher's result is only a Uri? and does not say which
        // attachment it belongs to.
        savingState.value = attachment
        saver.launch(attachment.name)
    }
}
