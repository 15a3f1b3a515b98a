/*
 * Callable that hands the messages in one to vm.delete, passing close as its callback.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal class DeleteAction(
    val vm: MainViewModel,
    val one: List<MessageEntity>,
    val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.delete(one) { close() }
    }
}
