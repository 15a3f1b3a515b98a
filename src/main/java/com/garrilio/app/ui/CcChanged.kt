/*
 * Text-field callback that copies each edited value into the shared copy state.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class CcChanged(private val cc: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        cc.value = value
    }
}
