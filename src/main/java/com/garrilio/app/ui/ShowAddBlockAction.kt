/*
 * Sets the shared addBlock flag to true, so anything observing it recomposes.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class ShowAddBlockAction(private val addBlock: MutableState<Boolean>) {
    operator fun invoke() {
        addBlock.value = true
    }
}
