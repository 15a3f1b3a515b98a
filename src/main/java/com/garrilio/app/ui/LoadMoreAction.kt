/*
 * Callable that asks the view model to load more messages.
 */
package com.garrilio.app.ui

internal class LoadMoreAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.loadMore()
    }
}
