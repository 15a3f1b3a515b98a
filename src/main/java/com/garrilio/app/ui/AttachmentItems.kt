/*
 * Fills a lazy list with one assist chip per attachment of a message body, each labelled on a
 * single line with its name and formatted size. Tapping a chip writes that attachment into shared
 * state that other UI can observe.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garrilio.app.mail.AttachmentInfo
import com.garrilio.app.mail.Body

/**
 * Because it is a function of LazyListScope, an instance can be passed directly as lazy list
 * content.
 */
internal class AttachmentItems(
    private val body: Body,
    private val attachmentState: MutableState<AttachmentInfo?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Each attachment's index is its key, so indices must be unique within the body; a null
        // contentType puts every chip in one reuse group.
        scope.items(
            items = body.attachments,
            key = { it.index },
            contentType = { null },
            itemContent = { item ->
                // Selecting a chip marks its attachment as the current one
                val callback = remember(item) { { attachmentState.value = item } }
                AssistChip(
                    onClick = callback,
                    label = {
                        Text(
                            text = "${item.name} (${sizeText(item.size)})",
                            maxLines = 1
                        )
                    },
                    leadingIcon = {
                        Icon(Icons.Default.AttachFile, contentDescription = null)
                    }
                )
            }
        )
    }
}
