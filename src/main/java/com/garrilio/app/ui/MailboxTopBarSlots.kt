package com.garrilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.style.TextOverflow
import com.garrilio.app.data.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The slots of the mailbox top bar (MailboxTopBar), in its normal and its selection mode.

internal fun TopBarTitle(title: String, subtitle: String): @Composable () -> Unit = {
    Column {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

internal fun TopBarNavigation(scope: CoroutineScope, drawer: DrawerState): @Composable () -> Unit = {
    IconButton(onClick = { scope.launch { drawer.open() } }) {
        Icon(Icons.Filled.Menu, contentDescription = "Menu")
    }
}

/** Search, and for a user folder the overflow with "Delete folder". */
internal fun MailboxActions(
    role: String,
    vm: MainViewModel,
    menu: MutableState<Boolean>,
    confirmDeleteFolder: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    IconButton(onClick = { vm.push(Screen.Search) }) {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }
    // Only folders with role "USER" get the overflow menu, so inbox, sent, drafts and other roles
    // can never be deleted from here.
    if (role == "USER") {
        Box {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "More")
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(
                    text = { Text("Delete folder") },
                    onClick = {
                        menu.value = false
                        confirmDeleteFolder.value = true
                    },
                )
            }
        }
    }
}

internal fun SelectionTopBarTitle(selected: SnapshotStateList<String>): @Composable () -> Unit = {
    Text("${selected.size} selected")
}

internal fun SelectionTopBarNavigation(selected: SnapshotStateList<String>): @Composable () -> Unit = {
    IconButton(onClick = { selected.clear() }) {
        Icon(Icons.Filled.Close, contentDescription = "Clear selection")
    }
}

internal fun SelectionTopBarActions(
    role: String,
    vm: MainViewModel,
    selected: SnapshotStateList<String>,
    messages: State<List<MessageEntity>>,
    menu: MutableState<Boolean>,
    unified: Boolean,
    showMove: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    // Move is offered only outside unified view: the picker lists the current account's folders.
    if (!unified) {
        TextButton(onClick = { showMove.value = true }) { Text("Move") }
    }
    IconButton(onClick = {
        // Picked before the selection is cleared.
        vm.delete(messages.value.filter { it.key() in selected })
        selected.clear()
    }) {
        Icon(Icons.Filled.Delete, contentDescription = "Delete")
    }
}
