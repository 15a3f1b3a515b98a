/*
 * Forwards an invocation to the view model's checkForUpdates.
 */
package com.garrilio.app.ui

internal class CheckForUpdatesAction(private val vm: MainViewModel) {
    operator fun invoke() = vm.checkForUpdates()
}
