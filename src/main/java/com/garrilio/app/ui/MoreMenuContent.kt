/*
 * Adds the items of a message's overflow menu inside a ColumnScope, and every item first sets
 * menuState to false so the menu closes. Move and Block sender only raise showMoveState or
 * confirmBlockState for other UI to act on. Mark as unread and Report spam call the view model
 * with close as their callback.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garrilio.app.data.MessageEntity

internal class MoreMenuContent(
    val role: String,
    val header: MessageEntity,
    val menuState: MutableState<Boolean>,
    val showMoveState: MutableState<Boolean>,
    val vm: MainViewModel,
    val one: List<MessageEntity>,
    val close: () -> Unit,
    val confirmBlockState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // remember keeps one lambda across recompositions, so this item gets the same onClick each
        // time.
        val onMove = remember {
            {
                menuState.value = false
                showMoveState.value = true
            }
        }
        DropdownMenuItem(
            text = { Text("Move…") },
            onClick = onMove,
        )
        DropdownMenuItem(
            text = { Text("Mark as unread") },
            onClick = {
                menuState.value = false
                vm.markSeen(one, false) { close() }
            },
        )
        // The Report spam item is left out when role equals "SPAM".
        if (role != "SPAM") {
            DropdownMenuItem(
                text = { Text("Report spam") },
                onClick = {
                    menuState.value = false
                    vm.reportSpam(one) { close() }
                },
            )
        }
        // The block item appears only when fromAddress has a non-whitespace character.
        if (header.fromAddress.isNotBlank()) {
            val onConfirm = remember {
                {
                    menuState.value = false
                    confirmBlockState.value = true
                }
            }
            DropdownMenuItem(
                text = { Text("Block sender…") },
                onClick = onConfirm,
            )
        }
    }
}
