/*
 * Holds one blocked entry; invoking it passes only that entry's address to vm.unblock.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.BlockedEntity

/** Remove a blocked address. */
internal class UnblockAction(private val vm: MainViewModel, private val blocked: BlockedEntity) {
    operator fun invoke() = vm.unblock(blocked.address)
}
