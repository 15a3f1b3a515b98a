/*
 * Clears the shared attachment state to null, then hands the message header and chosen attachment
 * to the view model's openAttachment.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState
import com.garrilio.app.data.MessageEntity
import com.garrilio.app.mail.AttachmentInfo

internal class AttachmentOpenAction(private val vm: MainViewModel, private val header: MessageEntity, private val attachment: AttachmentInfo, private val attachmentState: MutableState<AttachmentInfo?>) :
    () -> Unit {
    override fun invoke() {
        attachmentState.value = null
        vm.openAttachment(header, attachment)
    }
}
