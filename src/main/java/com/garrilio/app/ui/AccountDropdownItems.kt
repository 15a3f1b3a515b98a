/*
 * Lists one menu entry per account; picking an entry writes that account's id into the shared
 * selection state and closes the menu.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrilio.app.data.AccountEntity

@Composable
internal fun ColumnScope.AccountDropdownItems(
    accounts: List<AccountEntity>,
    from: MutableState<Long>,
    fromMenu: MutableState<Boolean>,
) {
    // An empty list renders no entries, so the menu opens blank.
    accounts.forEach { a ->
        DropdownMenuItem(
            text = { AccountLabel(a) },
            onClick = { from.value = a.id; fromMenu.value = false },
        )
    }
}
