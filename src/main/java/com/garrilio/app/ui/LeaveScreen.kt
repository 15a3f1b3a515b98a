/*
 * Leave action that closes the confirmation prompt, then calls the view model's pop.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class LeaveScreen(
    private val vm: MainViewModel,
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
        vm.pop()
    }
}
