/*
 * Callable that hands the messages in one to vm.archive, passing close as its callback.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal class ArchiveAction(
    val vm: MainViewModel,
    val one: List<MessageEntity>,
    val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.archive(one) { close() }
    }
}
