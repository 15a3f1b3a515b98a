/*
 * Click handler that closes the navigation drawer and pushes the add-account screen onto the view
 * model.
 */
package com.garrilio.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddAccountAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Closing the drawer suspends while it animates, so it runs in its own coroutine and the
        // push below does not wait for it.
        scope.launch { drawer.close() }
        vm.push(Screen.AddAccount)
    }
}
