/*
 * Renders, as one lazy-list item, a centred placeholder column with an inbox icon and a heading
 * chosen by the view model's busy flag. While busy, the heading reads as a check in progress.
 * Otherwise it says nothing is here, and a second line invites the user to pull down to check
 * again.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.garrilio.app.R

internal class MailboxEmptyState(
    private val vm: MainViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        // The 96.dp top padding places the placeholder well below the top of the list. The 32.dp
        // side padding keeps the text away from the edges.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, top = 96.dp, end = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null contentDescription lets accessibility services skip the decorative icon and
            // read only the text below it.
            Icon(
                painterResource(R.drawable.ic_inbox),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.outlineVariant
            )
            Text(
                if (vm.busy) "Checking for mail…" else "Nothing here",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // The hint is left out while busy, so a check in progress shows only the heading.
            if (!vm.busy) Text(
                "Pull down to check again.",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
