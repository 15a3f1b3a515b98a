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
): Unit {
    // Archive is offered only when role is exactly "INBOX"; the comparison is case-sensitive.
    if (role == "INBOX") {
        // The actions that move messages also call close(). Flag, Move and Block leave the message
        // open.
        IconButton(onClick = { vm.archive(messages); close() }, content = {
            Icon(
                painter = painterResource(R.drawable.ic_archive),
                contentDescription = stringResource(R.string.act_archive),
            )
        })
    }
    IconButton(onClick = { vm.trash(messages); close() }, content = {
        Icon(
            painter = painterResource(R.drawable.ic_trash),
            contentDescription = stringResource(R.string.act_delete),
        )
    })
    // The new flag is the inverse of flaggedState, which this function only reads and never
    // writes.
    IconButton(onClick = { vm.flag(messages, !flaggedState.value) }, content = {
        FlagIcon(flaggedState.value)
    })
    IconButton(onClick = { menuState.value = true }, content = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.act_more),
        )
    })
    // Every item closes the menu itself before acting, as onDismissRequest fires only on outside
    // taps or back.
    DropdownMenu(expanded = menuState.value, onDismissRequest = { menuState.value = false }, content = {
        if ((role != "INBOX") && (role != "ALL")) {
            // Move to inbox is hidden where messages already are, in INBOX, or in the ALL view.
            DropdownMenuItem(text = {
                Text(
                    text = stringResource(R.string.act_move_inbox),
                )
            }, onClick = {
                vm.moveTo(messages, AccountConfig.SPECIAL_INBOX); menuState.value = false; close()
            })
        }
        DropdownMenuItem(text = {
            Text(
                text = stringResource(R.string.act_move),
            )
        }, onClick = {
            menuState.value = false; showMoveState.value = true
        })
        if (role != "JUNK") {
            // Junk is hidden when role is "JUNK", but Not junk is always shown. Not junk acts on
            // header alone, while the other items act on the whole messages list.
            DropdownMenuItem(text = {
                Text(
                    text = stringResource(R.string.act_junk),
                )
            }, onClick = {
                vm.junk(messages); menuState.value = false; close()
            })
        }
        DropdownMenuItem(text = {
            Text(
                text = stringResource(R.string.act_not_junk),
            )
        }, onClick = {
            vm.notJunk(header); menuState.value = false; close()
        })
        DropdownMenuItem(text = {
            Text(
                text = stringResource(R.string.act_block),
            )
        }, onClick = {
            menuState.value = false; confirmBlockState.value = true
        })
    })
}
