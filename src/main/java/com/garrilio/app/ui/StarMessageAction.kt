/*
 * Flips one message's star by passing the inverse of its flagged value to vm.star.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal class StarMessageAction(
    private val vm: MainViewModel,
    private val m: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        vm.star(listOf(m), !m.flagged)
    }
}
