/*
 * Click handler that selects the given folder by its full name on the view model, then closes the
 * navigation drawer.
 */
package com.garrilio.app.ui

import androidx.compose.material3.DrawerState
import com.garrilio.app.data.FolderEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectFolderAction(
    private val vm: MainViewModel,
    private val f: FolderEntity,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        vm.selectFolder(f.fullName)
        // The folder is selected before the drawer's close animation is launched, the reverse of
        // the order used by the other drawer actions.
        scope.launch { drawer.close() }
    }
}
