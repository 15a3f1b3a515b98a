/*
 * Click handler that sets the shared showNewFolder state to true; this class never resets it.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class ShowNewFolderAction(private val showNewFolder: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNewFolder.value = true
    }
}
