/*
 * Increments the shared attempt counter once per call, so composables reading it recompose.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState

internal class AttemptIncrement(private val attempt: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        attempt.value++
    }
}
