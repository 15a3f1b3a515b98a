/*
 * Click handler that closes the navigation drawer in a coroutine and pushes the settings screen
 * onto the view model.
 */
package com.garrilio.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The close runs in a launched coroutine, so the push below happens at once and does not
        // wait for it.
        scope.launch { drawer.close() }
        vm.push(Screen.Settings)
    }
}
