/*
 * Callable that flips the shared flagged state, then sends the new value with the messages to
 * vm.star.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState
import com.garrilio.app.data.MessageEntity

internal class StarToggleAction(
    val vm: MainViewModel,
    val one: List<MessageEntity>,
    val flaggedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        flaggedState.value = !flaggedState.value
        vm.star(one, flaggedState.value)
    }
}
