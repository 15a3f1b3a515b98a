/*
 * Top app bar that chooses between two layouts by whether the shared selection list is empty. With
 * nothing selected, it shows the mailbox title and subtitle, a navigation icon built from the
 * coroutine scope and drawer, and mailbox actions. Once the list holds any entry, it shows
 * selection title, navigation and actions built from the selection, messages and move flag. Both
 * layouts receive the same view model, role and menu flag, and use one colour set.
 */
package com.garrilio.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garrilio.app.data.MessageEntity

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class MailboxTopBar(
    private val selected: SnapshotStateList<String>,
    private val title: String,
    private val subtitle: String,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val role: String,
    private val vm: MainViewModel,
    private val menu: MutableState<Boolean>,
    private val confirmDeleteFolder: MutableState<Boolean>,
    private val messages: State<List<MessageEntity>>,
    private val unified: Boolean,
    private val showMove: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The colours are computed once, before the branch, so both layouts share the same set.
        val appBarColors = appBarColors()
        // Because isEmpty is read on a SnapshotStateList during composition, adding or removing an
        // entry recomposes this bar and switches its layout.
        if (selected.isEmpty()) TopAppBar(
            title = TopBarTitle(title, subtitle),
            navigationIcon = TopBarNavigation(scope, drawer),
            actions = MailboxActions(role, vm, menu, confirmDeleteFolder),
            colors = appBarColors
        )
        else TopAppBar(
            title = SelectionTopBarTitle(selected),
            navigationIcon = SelectionTopBarNavigation(selected),
            actions = SelectionTopBarActions(
                role,
                vm,
                selected,
                messages,
                menu,
                unified,
                showMove
            ),
            colors = appBarColors
        )
    }
}
