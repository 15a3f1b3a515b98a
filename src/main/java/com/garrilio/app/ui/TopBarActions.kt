package com.garrilio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.garrilio.app.R
import com.garrilio.app.data.FolderEntity
import com.garrilio.app.data.MessageEntity

/** Top app bar actions of an open message: archive (inbox only), delete, flag and an overflow menu. */
@Composable
internal fun RowScope.TopBarActions(
    role: String,
    vm: MainViewModel,
    messages: List<MessageEntity>,
    close: () -> Unit,
    flaggedState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    header: MessageEntity,
    showMoveState: MutableState<Boolean>,
    confirmBlockState: MutableState<Boolean>,
    folders: List<FolderEntity>,
) {
    // Move to inbox and Not junk need the account's inbox folder.
    val inbox = folders.firstOrNull { it.role == "INBOX" }
    // Archive is offered only when role is exactly "INBOX"; the comparison is case-sensitive.
    if (role == "INBOX") {
        // The actions that move messages also call close(). Flag, Move and Block leave the message
        // open.
        IconButton(onClick = ArchiveAction(vm, messages, close), content = {
            Icon(
                painter = painterResource(R.drawable.ic_archive),
                contentDescription = stringResource(R.string.act_archive),
            )
        })
    }
    IconButton(onClick = DeleteAction(vm, messages, close), content = {
        Icon(
            painter = painterResource(R.drawable.ic_trash),
            contentDescription = stringResource(R.string.act_delete),
        )
    })
    // The local state flips first, so the star shows the new state at once.
    IconButton(onClick = StarToggleAction(vm, messages, flaggedState), content = {
        FlaggedIconContent(flaggedState)()
    })
    IconButton(onClick = OpenMenuAction(menuState), content = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.act_more),
        )
    })
    // Every item closes the menu itself before acting, as onDismissRequest fires only on outside
    // taps or back.
    DropdownMenu(expanded = menuState.value, onDismissRequest = CloseMenuAction(menuState), content = {
        if ((role != "INBOX") && (role != "ALL") && inbox != null) {
            // Move to inbox is hidden where messages already are, in INBOX, or in the ALL view.
            DropdownMenuItem(text = {
                Text(
                    text = stringResource(R.string.act_move_inbox),
                )
            }, onClick = {
                vm.moveTo(messages, inbox); menuState.value = false; close()
            })
        }
        // Move…, Mark as unread, Report spam and Block sender…
        with(MoreMenuContent(role, header, menuState, showMoveState, vm, messages, close, confirmBlockState)) { invoke() }
        if (role != "INBOX" && inbox != null) {
            // Not junk moves the message back to the inbox.
            DropdownMenuItem(text = {
                Text(
                    text = stringResource(R.string.act_not_junk),
                )
            }, onClick = {
                vm.moveTo(listOf(header), inbox); menuState.value = false; close()
            })
        }
    })
}
