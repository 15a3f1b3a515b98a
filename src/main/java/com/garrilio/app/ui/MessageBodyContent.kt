/*
 * Renders a message body as full-size, vertically scrollable text in the bodyLarge style. A null
 * body text is shown as an empty string.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrilio.app.mail.Body

internal class MessageBodyContent(private val body: Body) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            body.text ?: "",
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
