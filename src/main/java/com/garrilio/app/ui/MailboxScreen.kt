/*
 * Renders the mail list screen: a navigation drawer for picking a mailbox or folder, a top bar
 * that switches between a title view and a selection-action view, and a lazy list of message rows.
 * All data comes from the view model's state flows, and every user action goes back to the view
 * model. The screen itself keeps only short-lived UI state: the set of selected message keys and
 * flags for which dialog or menu is open. Bulk actions first turn the selected keys back into the
 * current message entities through picked(). MessageRow draws one message and receives its tap,
 * long-press, avatar and star actions as callbacks.
 */
package com.garrilio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrilio.app.R
import com.garrilio.app.data.MessageEntity
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Title, subtitle and folder role are recomputed from the collected flows on every recomposition.
 * The drawer, top bar, list and three dialogs all share the local selection and dialog-flag state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailboxScreen(vm: MainViewModel) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so
    // off-screen updates are not gathered.
    val accounts by vm.accounts.collectAsStateWithLifecycle()
    val accountId by vm.accountId.collectAsStateWithLifecycle()
    val folders by vm.folders.collectAsStateWithLifecycle()
    val folder by vm.folder.collectAsStateWithLifecycle()
    val messagesState = vm.messages.collectAsStateWithLifecycle()
    val messages by messagesState
    val inboxUnread by vm.inboxUnread.collectAsStateWithLifecycle()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Selection is reset whenever the account or folder changes.
    val selected = remember(accountId, folder) { mutableStateListOf<String>() }
    val showMove = remember { mutableStateOf(false) }
    val showNewFolder = remember { mutableStateOf(false) }
    val confirmDeleteFolder = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }

    // accounts is null until loaded. Treating null as empty keeps the drawer and unified subtitle
    // rendering, e.g. "Inboxes of all 0 mailboxes".
    val list = accounts ?: emptyList()
    // Account id ALL is the unified view over the inboxes of all accounts.
    val unified = accountId == MainViewModel.ALL
    // Rebuilt only when the account list changes. It feeds the subtitle and the per-row mailbox
    // label in unified view.
    val emails = remember(list) { list.associate { it.id to it.email } }
    // current is null when the active folder name matches no loaded folder, e.g. before the folder
    // list arrives.
    val current = folders.firstOrNull { it.fullName == folder }
    // The role controls recipient display and whether the folder can be deleted. An unmatched name
    // other than "INBOX" falls back to "USER", so a folder named "Archive" that has not loaded yet
    // still shows the delete menu.
    val role = when {
        unified -> "INBOX"
        current != null -> current.role
        folder != "INBOX" -> "USER"
        else -> "INBOX"
    }
    // When no folder entry matches, the title falls back to "Inbox" for "INBOX" and to the raw
    // folder name otherwise.
    val title = when {
        unified -> "All mail"
        current != null -> current.displayName
        folder == "INBOX" -> "Inbox"
        else -> folder
    }
    // Outside unified view the subtitle is the account's email. If accountId is not in the map it
    // is empty, and the subtitle line is then hidden.
    val subtitle = when {
        unified -> "Inboxes of all ${list.size} mailboxes"
        else -> emails[accountId].orEmpty()
    }
    // In sent and draft folders the row shows recipients instead of the sender.
    val showRecipient = role == "SENT" || role == "DRAFTS"

    // The result follows the list order of messages, not the order in which items were selected.
    fun picked(): List<MessageEntity> = messages.filter { it.key() in selected }


    // Back is intercepted only while something can be dismissed. Clearing a selection takes
    // priority, so one press either clears the selection or closes the drawer, never both.
    BackHandler(drawer.isOpen || selected.isNotEmpty()) {
        if (selected.isNotEmpty()) {
            selected.clear()
        } else {
            // drawer.close() is a suspending animation, so it runs in the remembered coroutine
            // scope.
            scope.launch { drawer.close() }
        }
    }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                LazyColumn {
                    item { MenuHeading("Mailboxes") }
                    // The unified entry's badge sums unread counts over all accounts, e.g. {1: 3, 2:
                    // 5} shows 8.
                    item {
                        NavigationDrawerItem(
                            label = { Text("All mail") },
                            selected = unified,
                            onClick = {
                                scope.launch { drawer.close() }
                                vm.selectAccount(MainViewModel.ALL)
                            },
                            badge = { Badge(inboxUnread.values.sum()) },
                        )
                    }
                    // The !unified guard keeps every account entry unhighlighted while the unified
                    // view is active.
                    items(list) { account ->
                        NavigationDrawerItem(
                            label = { Text(account.email, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            selected = !unified && account.id == accountId,
                            onClick = {
                                scope.launch { drawer.close() }
                                vm.selectAccount(account.id)
                            },
                            badge = { Badge(inboxUnread[account.id] ?: 0) },
                        )
                    }
                    // Folder entries belong to one account, so they are hidden in unified view.
                    if (!unified) {
                        item { MenuHeading("Folders") }
                        items(folders) { f ->
                            NavigationDrawerItem(
                                label = { Text(f.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                selected = f.fullName == folder,
                                onClick = SelectFolderAction(vm, f, scope, drawer),
                                icon = { FolderIconSlot(f).invoke() },
                                badge = { FolderBadgeSlot(f).invoke() },
                            )
                        }
                    }
                    // New folder, Add account and Settings.
                    item { DrawerFooterItems(unified, showNewFolder, scope, vm, drawer).invoke(this) }
                }
            }
        },
        drawerState = drawer,
    ) {
        Scaffold(
            topBar = {
                MailboxTopBar(
                    selected, title, subtitle, scope, drawer, role, vm,
                    menu, confirmDeleteFolder, messagesState, unified, showMove,
                ).invoke()
            },
            floatingActionButton = { MailboxFab(vm).invoke() },
            content = PullToRefreshPaddingContent(vm, messagesState, showRecipient, unified, emails, selected),
        )
    }

    if (showMove.value) {
        // The picker leaves out the current folder. Its callback closes the dialog, moves the
        // picked messages, then clears the selection.
        FolderPickerDialog(
            folders.filter { it.fullName != folder },
            { target ->
                showMove.value = false
                // This must run before selected.clear(), for the same reason as delete.
                vm.moveTo(picked(), target)
                selected.clear()
            },
            { showMove.value = false },
        )
    }

    if (showNewFolder.value) {
        TextInputDialog(
            "New folder",
            "Folder name",
            "Create",
            { name ->
                showNewFolder.value = false
                // The name is passed on exactly as the dialog returns it.
                vm.createFolder(name)
            },
            { showNewFolder.value = false },
        )
    }

    if (confirmDeleteFolder.value) {
        // The prompt quotes the displayed title. deleteFolder takes no argument, so it acts on the
        // folder the view model currently holds.
        AlertDialog(
            onDismissRequest = { confirmDeleteFolder.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteFolder.value = false
                    vm.deleteCurrentFolder()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteFolder.value = false }) { Text("Cancel") } },
            title = { Text("Delete \"$title\"?") },
            text = { Text("This will permanently delete the mailbox. All messages will be lost on the server.") },
        )
    }
}

@Composable
private fun MenuHeading(text: String) {
    // Locale.ROOT keeps the uppercased text the same on every device locale, avoiding forms such
    // as Turkish dotted capitals.
    Text(
        text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(start = 28.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun Badge(count: Int) {
    // Zero or negative counts draw nothing, and large counts are capped, e.g. 1500 shows "999+".
    if (count > 0) {
        Text(
            if (count > 999) "999+" else count.toString(),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A null onAvatar makes the avatar plain, a null onLongClick disables long press, and a null
 * onStar swaps the star button for a 12dp spacer.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    m: MessageEntity,
    showRecipient: Boolean,
    mailbox: String?,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    onAvatar: (() -> Unit)?,
    onStar: (() -> Unit)?,
) {
    // unread drives the bold weight, the leading dot, and the date and subject colors.
    val unread = !m.seen
    val weight = if (unread) FontWeight.Bold else FontWeight.Normal
    // In recipient mode the label is "To: " plus the recipient list. Otherwise it is the sender
    // name, falling back to the address when the name is blank.
    val who = if (showRecipient) "To: ${m.toList}" else m.fromName.ifBlank { m.fromAddress }
    // The selection tint is applied before combinedClickable and padding, so it fills the whole
    // row, including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = if (onAvatar != null) {
                // Clipping before clickable keeps the avatar's touch ripple circular.
                Modifier.clip(CircleShape).clickable(onClick = onAvatar)
            } else {
                Modifier
            },
        ) {
            // In recipient mode both avatar arguments are the recipient list. Otherwise they are
            // the display label and the sender address.
            Avatar(
                if (showRecipient) m.toList else who,
                if (showRecipient) m.toList else m.fromAddress,
                selected = selected,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 8dp dot and its 6dp gap appear only for unread messages, so read rows start
                // their label flush left.
                if (unread) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // Weight 1f lets the label take the remaining width and ellipsize, leaving room
                // for the date.
                Text(
                    who,
                    modifier = Modifier.weight(1f),
                    fontWeight = weight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.width(8.dp))
                // The date is primary-colored when unread and muted when read, with the same
                // weight as the label.
                Text(
                    shortDate(m.date),
                    color = if (unread) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = weight,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // The attachment icon sits before the subject on the same line and only when
                // hasAttachment is true.
                if (m.hasAttachment) {
                    Icon(
                        painterResource(R.drawable.ic_attach),
                        contentDescription = "Has attachment",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // A blank subject shows "(no subject)".
                Text(
                    m.subject.ifBlank { "(no subject)" },
                    color = if (unread) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = weight,
                    overflow = TextOverflow.Ellipsis,
                    // One line fewer when the mailbox line is shown below.
                    maxLines = if (mailbox == null) 2 else 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The mailbox line appears only when a mailbox string is passed, which MailboxScreen
            // does only in unified view. Its color comes from avatarColor of that string.
            if (mailbox != null) {
                Text(
                    mailbox,
                    modifier = Modifier.padding(top = 2.dp),
                    color = avatarColor(mailbox),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Tapping calls onStar; the icon only reflects m.flagged. MailboxScreen passes the inverse
        // of the current flag to setStarred.
        if (onStar != null) {
            IconButton(onClick = onStar) {
                if (m.flagged) {
                    Icon(Icons.Filled.Star, contentDescription = "Remove star", tint = StarGold)
                } else {
                    Icon(
                        painterResource(R.drawable.ic_star_border),
                        contentDescription = "Add star",
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
    }
    // The divider is drawn after the Row, outside its click area and selection tint, and is
    // indented 70dp from the start.
    HorizontalDivider(
        modifier = Modifier.padding(start = 70.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
