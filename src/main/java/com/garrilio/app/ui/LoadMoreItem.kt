/*
 * Builds a lazy-list item holding a full-width text button for loading more messages; tapping it
 * runs LoadMoreAction with the view model.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns the item lambda instead of drawing it, so the caller can hand it straight to
 * LazyListScope.item as content.
 */
internal fun LoadMoreItem(vm: MainViewModel): @Composable LazyItemScope.() -> Unit = {
    TextButton(
        onClick = LoadMoreAction(vm),
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        Text(
            text = "More messages",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
