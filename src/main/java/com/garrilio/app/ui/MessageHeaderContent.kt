/*
 * Renders a message header as a top-aligned column: sender name, sender address, optional To and
 * Cc lines, then a long-form date. Every line after the first uses the surface-variant colour and
 * small body text, so the sender name stands out.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.garrilio.app.data.MessageEntity

internal class MessageHeaderContent(private val header: MessageEntity) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank sender name falls back to the address, so the address then appears both here
            // and on the next line.
            Text(
                text = header.fromName.ifBlank { header.fromAddress },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = header.fromAddress,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The To and Cc rows are left out when their lists are empty or whitespace-only. Long
            // lists are cut off with an ellipsis after two lines.
            if (header.toList.isNotBlank()) {
                Text(
                    text = "To: ${header.toList}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (header.ccList.isNotBlank()) {
                Text(
                    text = "Cc: ${header.ccList}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The stored date is passed through longDate and shown last.
            Text(
                text = longDate(header.date),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
