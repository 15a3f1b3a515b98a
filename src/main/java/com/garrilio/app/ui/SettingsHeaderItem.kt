/*
 * Draws a lazy-list item holding an "Add email account" button, a divider, and the title and
 * explanation that open the blocked-senders section. The button pushes Screen.AddAccount onto the
 * view model's stack. Because invoke extends LazyItemScope, it can only be called inside a
 * LazyColumn item block.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsHeaderItem(private val vm: MainViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(
            onClick = { vm.push(Screen.AddAccount) },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            // No content description, because the Text beside it already labels the button for
            // accessibility.
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Add email account")
        }
        // Separates the add-account button from the blocked-senders section below.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // ── Blocked senders. Email from these addresses is moved to
        // Spam whenever the app checks for mail.
        SectionTitle("Blocked senders")
        // Uses the smaller, muted body style so the explanation reads as secondary to the section
        // title.
        Text(
            "Email from these addresses is moved to Spam whenever the app checks for mail.",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
