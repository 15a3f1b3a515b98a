/*
 * Renders the navigation drawer's footer as one lazy-list item: a divider, an optional
 * create-folder row, an add-account row, a settings row and bottom spacing. The unified flag
 * decides whether the create-folder row appears. Each row's click handler is a small action
 * object. The create-folder action only sets the caller's showNewFolder state. The other two
 * actions close the drawer through the given scope and push a screen on the view model.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * showNewFolder belongs to the caller, which reacts to it; this footer only ever sets it to true,
 * through ShowNewFolderAction.
 */
internal class DrawerFooterItems(
    private val unified: Boolean,
    private val showNewFolder: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawer: DrawerState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // Folders can only be created inside a single account, not in the unified inbox
        if (!unified) {
            // The create-folder handler is remembered, so the same instance survives
            // recomposition. The add-account and settings rows below build a new action object on
            // every recomposition.
            NavigationDrawerItem(
                label = { Text("Create new folder") },
                selected = false,
                onClick = remember { ShowNewFolderAction(showNewFolder) },
                icon = { Icon(Icons.Filled.CreateNewFolder, null) },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        // The scope, view model and drawer are passed straight through, so the add-account and
        // settings actions close the same drawer this footer belongs to.
        NavigationDrawerItem(
            label = { Text("Add account") },
            selected = false,
            onClick = AddAccountAction(scope, vm, drawer),
            icon = { Icon(Icons.Filled.PersonAdd, null) },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        NavigationDrawerItem(
            label = { Text("Settings") },
            selected = false,
            onClick = SettingsAction(scope, vm, drawer),
            icon = { Icon(Icons.Filled.Settings, null) },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // Leaves 16 dp of space below the last row at the end of the drawer.
        Spacer(Modifier.height(16.dp))
    }
}
