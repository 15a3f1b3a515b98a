/*
 * Callable that hides the block-sender confirmation by setting its shared state to false.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class DismissConfirmBlockAction(
    val confirmBlockState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmBlockState.value = false
    }
}
