/*
 * Callable that hides the block confirmation, then asks vm.block to block the header's sender
 * address, passing close as its callback.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState
import com.garrilio.app.data.MessageEntity

internal class BlockSenderAction(
    val vm: MainViewModel,
    val header: MessageEntity,
    val close: () -> Unit,
    val confirmBlockState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmBlockState.value = false
        vm.block(header.fromAddress) { close() }
    }
}
