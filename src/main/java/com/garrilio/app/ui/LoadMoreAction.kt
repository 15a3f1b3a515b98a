package com.garrilio.app.ui

private class LoadMoreAction(
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        // Calls vm.loadMore with no check here against repeated taps.
        vm.loadMore()
    }
}
