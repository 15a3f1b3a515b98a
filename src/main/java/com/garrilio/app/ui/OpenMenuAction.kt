/*
 * Callable that opens a menu by setting its shared visibility state to true.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
