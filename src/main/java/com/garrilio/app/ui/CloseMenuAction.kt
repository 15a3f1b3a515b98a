/*
 * Callable that closes a menu by setting its shared visibility state to false.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
