/*
 * Text-field callback that copies each edited value into the shared subject state.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class SubjectChanged(private val subject: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        subject.value = value
    }
}
