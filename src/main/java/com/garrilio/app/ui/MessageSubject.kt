package com.garrilio.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrilio.app.data.MessageEntity

/** Subject line of a message, with a placeholder when the subject is blank. */
@Composable
internal fun MessageSubject(
    header: MessageEntity,
) {
    // ifBlank also replaces subjects that are only whitespace. There is no bottom padding, so the
    // next element sets the gap below.
    Text(
        text = header.subject.ifBlank { "(no subject)" },
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(top = 16.dp, start = 16.dp, end = 16.dp),
    )
}
