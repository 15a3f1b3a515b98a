/*
 * Switches the shared show-images flag on; this action never turns it back off.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class ShowImagesAction(private val showImages: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showImages.value = true
    }
}
