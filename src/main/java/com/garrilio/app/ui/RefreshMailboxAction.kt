/*
 * Callable that calls vm.refresh with true on each invocation.
 */
package com.garrilio.app.ui

internal class RefreshMailboxAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh(true)
    }
}
