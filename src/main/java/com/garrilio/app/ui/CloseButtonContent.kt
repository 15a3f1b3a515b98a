/*
 * Composable wrapper that draws a back-arrow icon button, whose content description is "Close",
 * and calls close when it is tapped.
 */
package com.garrilio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CloseButtonContent(
    val close: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = close) { Icon(Icons.Default.ArrowBack, "Close") }
    }
}
