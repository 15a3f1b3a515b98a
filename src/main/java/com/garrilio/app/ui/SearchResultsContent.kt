/*
 * Renders the search screen body as a lazy list of message rows. Each row is keyed by the
 * message's key(). Tapping a row pushes a Message screen for that message onto the view model's
 * stack. The account email is passed to MessageRow only in unified mode, looked up by accountId;
 * an account missing from emails yields null.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrilio.app.data.MessageEntity

/** Results body for the search screen. [results] null and an empty
 *  [results] list each show their own placeholder item. */
@Composable
internal fun SearchResultsContent(
    results: List<MessageEntity>?,
    unified: Boolean,
    emails: Map<Long, String>,
    vm: MainViewModel,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        // The null branch must come first: Kotlin then smart-casts results to non-null, which the
        // isEmpty and else branches rely on.
        when {
            results == null ->
                item {
                    // Both placeholders are single items, centred with 32dp padding, so the list
                    // never renders empty.
                    Box(
                        Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Type to search sender, subject or body",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            results.isEmpty() ->
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("No results", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            else ->
                items(results, key = { m -> m.key() }) { m ->
                    MessageRow(
                        m,
                        false,
                        if (unified) emails[m.accountId] else null,
                        false,
                        { vm.push(Screen.Message(m)) },
                        null,
                        null,
                        null,
                    )
                }
        }
    }
}
